/*
 * Callbacks for service start and stop, closed connections, characteristic reads and writes, and
 * connection state changes. Only onAccessChecked returns a value: a boolean for the given service,
 * characteristic, remote UUID and offset.
 */
package ble;

import java.util.UUID;

public interface GattServerListener {
    void onServiceStarted(BleGattService s);

    void onServiceStopped(BleGattService s);

    void onConnectionClosed(BleGattService s);

    void onCharacteristicRead(BleGattService gattService, BleCharacteristic characteristic, UUID remoteUuid, int offset);

    boolean onAccessChecked(BleGattService gattService, BleCharacteristic characteristic, UUID remoteUuid, int offset);

    void onCharacteristicWrite(BleGattService gattService, BleCharacteristic characteristic, UUID remoteUuid, int offset);

    void onConnectionStateChanged(final BleConnectionState state);
}
