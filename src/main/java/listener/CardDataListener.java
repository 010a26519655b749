/*
 * Extends the file added, read and finished callbacks with ones that also carry the transaction's
 * CardData and its transport.
 */
package listener;

import sdk.CardData;
import sdk.FileRecord;
import sdk.TransportType;

/** A file listener that also hears the data of file transactions. */
public interface CardDataListener extends LegacyCardListener {
    void onCardData(CardData data, FileRecord record, TransportType transport);

    void onCardUpdated(CardData data, FileRecord record, TransportType transport);
}
