/*
 * Reader callbacks tagged with their transport: an id's integer status, a change of KeyFormat, and
 * raw message bytes in a given KeyFormat.
 */
package listener;

import sdk.IdType;
import sdk.KeyFormat;
import sdk.TransportType;

/** Hears the reader: id statuses, key changes and messages. */
public interface LegacyReaderListener extends AuthListener {
    void onIdStatus(long id, IdType type, int status, TransportType transport);

    void onKeyChanged(KeyFormat format, TransportType transport);

    void onMessage(byte[] message, KeyFormat format, TransportType transport);
}
