/*
 * Drives a BleManager end to end inside one Robolectric test and prints each step. It alternates
 * between calls on the manager and simulated Bluetooth events, which come from BleHost helpers and
 * Robolectric's GATT shadows. The test runs in phases: it sets up the local service and powers up
 * the adapter, then a remote central writes and reads the local characteristic. After that the
 * manager scans and connects as a central, discovers services, subscribes and writes, and finally
 * disconnects and shuts down. Every listener callback only prints, except the access check, which
 * answers every check as allowed.
 */
package ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Example: plays the caller of BleManager and, on Robolectric's Bluetooth, the stack and the remote
 * device; prints each input it gives and each state and result that comes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleHost.Manager.class, BleHost.Advertiser.class})
public class BleExample {
  // The service UUID is used three ways: as the scan filter, as the local GATT service the manager
  // offers, and as the service on the remote device. CHAR likewise names both the local and the
  // remote characteristic.
  static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
  static final UUID CHAR = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

  @Test
  public void run() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    BleStateListener listener = new BleStateListener() {
      public void onStateChanged(BleState s) { System.out.println("  state: " + s); }
      public void onModeChanged(BleLibMode m) { System.out.println("  mode: " + m); }
      public void onRemoteRead(BleGattService g, BleCharacteristic c, UUID remote, int offset) {
        System.out.println("  remote read of " + c.getUuid() + " by " + remote);
      }
      // Because this answer is always true, the listener never refuses either remote access below.
      public boolean onRemoteAccessChecked(BleGattService g, BleCharacteristic c, UUID remote, int offset) {
        System.out.println("  access check on " + c.getUuid() + " at offset " + offset + ": allowed");
        return true;
      }
      public void onRemoteWrite(BleGattService g, BleCharacteristic c, UUID remote, int offset) {
        System.out.println("  remote write, " + c.getUuid() + " now reads " + Arrays.toString(c.getReadData()));
      }
      public void onRemoteServiceStart(BleGattService g) { System.out.println("  remote service start: " + g); }
      public void onRemoteServiceStop(BleGattService g) { System.out.println("  service stopped: " + g); }
    };

    System.out.println("caller: new BleManager(context, listener)");
    BleManager manager = new BleManager(context, listener);
    System.out.println("caller: setFilterUuid(" + SERVICE + "), setRssiThreshold(-70)");
    // With a threshold of -70, a scan result at -85 is weaker (more negative) and one at -50 is
    // stronger; the two found() calls further down test each side.
    manager.setFilterUuid(SERVICE);
    manager.setRssiThreshold(-70);
    System.out.println("caller: addService(" + SERVICE + ", [read/write " + CHAR + ", 20 bytes])");
    ArrayList<BleCharacteristic> chars = new ArrayList<>();
    chars.add(new BleCharacteristic(20, CHAR, SERVICE, BleAccess.BleAccessReadWrite));
    // The third argument is null, and the list holds one 20-byte read-write characteristic tied
    // back to SERVICE.
    manager.addService(SERVICE, chars, null);

    System.out.println("host: adapter turning on");
    // The adapter goes through TURNING_ON before ON, the order a real adapter broadcasts, and
    // confirmService comes after both; BleHost.server is read only after these steps.
    BleHost.adapter(context, BluetoothAdapter.STATE_TURNING_ON);
    System.out.println("host: adapter on");
    BleHost.adapter(context, BluetoothAdapter.STATE_ON);
    System.out.println("host: GATT server confirms the service");
    BleHost.confirmService(SERVICE);
    System.out.println("result: services " + manager.getServices());

    // getRemoteDevice only builds a device object for the address; no connection is made, and it
    // serves as the central in the server callbacks.
    BluetoothDevice central = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");
    BluetoothGattCharacteristic served = BleHost.server.getService(SERVICE).getCharacteristic(CHAR);
    System.out.println("host: remote writes [1, 2, 3] to " + CHAR);
    // The arguments follow the server write callback: request id 1, not a prepared write, response
    // needed, offset 0. Because a response is needed, one for request 1 is looked for in
    // getResponses afterwards.
    shadowOf(BleHost.server).notifyOnCharacteristicWriteRequest(central, 1, served, false, true, 0, new byte[] {1, 2, 3});
    System.out.println("host: remote reads " + CHAR);
    // The read request goes straight into the registered server callback with request id 2 and
    // offset 0, so the two requests' responses can be told apart by id.
    shadowOf(BleHost.server).getGattServerCallback().onCharacteristicReadRequest(central, 2, 0, served);
    System.out.println("result: responses " + Arrays.deepToString(shadowOf(BleHost.server).getResponses().toArray()));

    System.out.println("host: scanner finds AA:BB:CC:DD:EE:01 at -85 dBm");
    BleHost.found("AA:BB:CC:DD:EE:01", SERVICE, -85);
    System.out.println("result: below the threshold, still " + manager.getState());
    System.out.println("host: scanner finds AA:BB:CC:DD:EE:02 at -50 dBm");
    BluetoothDevice peripheral = BleHost.found("AA:BB:CC:DD:EE:02", SERVICE, -50).getDevice();
    // get(0) takes the first GATT client opened on this device, and it throws if no connectGatt
    // happened after the -50 result. This line therefore also checks that the stronger result led
    // to a connection.
    BluetoothGatt gatt = shadowOf(peripheral).getBluetoothGatts().get(0);
    System.out.println("host: the device accepts the connection");
    // A GATT_SUCCESS status with STATE_CONNECTED is delivered to that client's callback, as if the
    // link came up.
    shadowOf(peripheral).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    System.out.println("result: connected device " + manager.getConnectedDeviceUuid());

    BluetoothGattService remoteService = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic remoteChar = new BluetoothGattCharacteristic(CHAR,
        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_WRITE);
    remoteService.addCharacteristic(remoteChar);
    ShadowBluetoothGatt remote = shadowOf(gatt);
    // Discovery on the shadow returns only services added here, so the remote service is set up
    // before discoverServices. allowCharacteristicNotification lets the shadow accept enabling
    // notifications on remoteChar.
    remote.addDiscoverableService(remoteService);
    remote.allowCharacteristicNotification(remoteChar);
    System.out.println("caller: discoverServices()");
    manager.discoverServices();
    System.out.println("caller: subscribe(" + CHAR + ") -> " + manager.subscribe(CHAR));
    System.out.println("caller: writeCharacteristic(" + SERVICE + ", " + CHAR + ", [9, 8, 7, 6], 1) -> "
        + manager.writeCharacteristic(SERVICE, CHAR, new byte[] {9, 8, 7, 6}, 1));
    // getLatestWrittenBytes shows what the shadow last received through a characteristic write, to
    // compare with the [9, 8, 7, 6] passed in.
    System.out.println("result: the device received " + Arrays.toString(remote.getLatestWrittenBytes()));

    System.out.println("caller: disconnect()");
    // The disconnect request and the resulting STATE_DISCONNECTED event are separate steps; the
    // event is simulated afterwards, as the stack would report it.
    manager.disconnect();
    System.out.println("host: the device is disconnected");
    shadowOf(peripheral).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);

    System.out.println("caller: shutdown()");
    manager.shutdown();
    // The check asks the application shadow for any receiver still matching ACTION_STATE_CHANGED;
    // true means a receiver for adapter state changes remains registered after shutdown.
    System.out.println("result: receiver registered: " + !shadowOf(RuntimeEnvironment.getApplication())
        .getReceiversForIntent(new android.content.Intent(BluetoothAdapter.ACTION_STATE_CHANGED)).isEmpty());
  }
}
