/*
 * Callbacks keyed by an id and its IdType for card events and mobile transactions, plus NFC
 * hardware state changes per transport.
 */
package listener;

import sdk.IdType;
import sdk.NfcState;
import sdk.TransportType;

/** Hears RF interface states and transactions. */
public interface ErrorListener extends AuthListener {
    void onCardEvent(long id, IdType type, TransportType transport);

    void onMobileTransaction(long id, IdType type, TransportType transport);

    void onHardwareStateChanged(TransportType transport, NfcState state);
}
