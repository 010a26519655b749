/*
 * Callbacks for state and mode changes, remote reads and writes, and remote service start and
 * stop. Only onRemoteAccessChecked returns a value: a boolean for the given service,
 * characteristic, remote UUID and offset.
 */
package ble;

import java.util.UUID;

public interface BleStateListener {


    void onStateChanged(BleState newState);


    void onModeChanged(BleLibMode newMode);


    void onRemoteRead(BleGattService gattService, BleCharacteristic characteristic, UUID remoteUuid, int offset);
    boolean onRemoteAccessChecked(BleGattService gattService, BleCharacteristic characteristic, UUID remoteUuid, int offset);
    void onRemoteWrite(BleGattService gattService, BleCharacteristic characteristic, UUID remoteUuid, int offset);


    void onRemoteServiceStart(BleGattService gattService);


    void onRemoteServiceStop(BleGattService gattService);
}
