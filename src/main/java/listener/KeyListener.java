/*
 * Delivers each reader response as raw bytes with its transport.
 */
package listener;

import sdk.TransportType;

/** Hears the reader's responses to LC messages. */
public interface KeyListener extends AuthListener {
    void onResponse(byte[] response, TransportType transport);
}
