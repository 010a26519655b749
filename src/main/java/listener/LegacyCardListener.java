/*
 * Each callback receives the affected FileRecord; read and finished also report the transport that
 * carried them.
 */
package listener;

import sdk.FileRecord;
import sdk.TransportType;

/** Hears files added, read and finished. */
public interface LegacyCardListener extends AuthListener {
    void onCardAdded(FileRecord record);

    void onCardRead(FileRecord record, TransportType transport);

    void onCardFinished(FileRecord record, TransportType transport);
}
