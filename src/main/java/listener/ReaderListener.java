/*
 * Adds onDetected, which reports an integer count with its transport.
 */
package listener;

import sdk.TransportType;

/** A reader listener that also hears a reader detected. */
public interface ReaderListener extends LegacyReaderListener {
    void onDetected(int count, TransportType transport);
}
