/*
 * Contract for starting and stopping BLE scans and advertising; each call returns whether it
 * acted.
 */
package ble;

import java.util.ArrayList;
import java.util.UUID;

public interface BleScanAdvertiser {

    boolean restartScan();

    boolean startScan(ArrayList<UUID> uuids);

    boolean stopScan();

    boolean startAdvertising(ArrayList<UUID> services, BlePowerLevel power);

    boolean stopAdvertising();
}
