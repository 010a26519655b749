/*
 * Drives BleManager through Robolectric, with BleHost's shadows standing in for the stack. The
 * listener turns every state, mode and remote access into an entry of events, so each test asserts
 * the exact sequence the manager reported. The start helper sets a filter and one read-write
 * service, turns the adapter on in two steps and confirms the service. After it, a default manager
 * has reported WaitForRadio, InitDone, Idle and Scanning. Tests then act as the stack or as a
 * remote device and read back the manager's reactions.
 */
package ble;

import static android.bluetooth.BluetoothAdapter.STATE_OFF;
import static android.bluetooth.BluetoothAdapter.STATE_ON;
import static android.bluetooth.BluetoothAdapter.STATE_TURNING_OFF;
import static android.bluetooth.BluetoothAdapter.STATE_TURNING_ON;
import static ble.BleState.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;
import android.content.Intent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGattServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleHost.Manager.class, BleHost.Advertiser.class})
public class BleManagerTest {
  static final UUID S = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
  static final UUID C = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
  final Context context = RuntimeEnvironment.getApplication();
  final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
  final List<Object> events = new ArrayList<>();
  // Returned by the access check; a test sets it to false to make the listener refuse remote
  // access.
  boolean allow = true;
  final BleStateListener listener = new BleStateListener() {
    public void onStateChanged(BleState s) { events.add(s); }
    public void onModeChanged(BleLibMode m) { events.add(m); }
    public void onRemoteRead(BleGattService g, BleCharacteristic c, UUID r, int o) { events.add("read"); }
    public boolean onRemoteAccessChecked(BleGattService g, BleCharacteristic c, UUID r, int o) { return allow; }
    // Records the characteristic's data after the write, so a write of 1, 2, 3 shows up as "[1, 2,
    // 3]".
    public void onRemoteWrite(BleGattService g, BleCharacteristic c, UUID r, int o) { events.add(Arrays.toString(c.getReadData())); }
    public void onRemoteServiceStart(BleGattService g) {}
    public void onRemoteServiceStop(BleGattService g) { events.add("stop"); }
  };

  /** Filter and service set, the adapter turns on and the server confirms the service. */
  BleManager start(BleManager m) throws Exception {
    m.setFilterUuid(S);
    ArrayList<BleCharacteristic> cs = new ArrayList<>();
    cs.add(new BleCharacteristic(20, C, S, BleAccess.BleAccessReadWrite));
    m.addService(S, cs, null);
    BleHost.adapter(context, STATE_TURNING_ON);
    BleHost.adapter(context, STATE_ON);
    // Reads the server BleHost recorded, so the manager must have opened one by this point.
    BleHost.confirmService(S);
    return m;
  }

  @Test
  public void startFollowsTheAdapterAndShutdownUnregisters() throws Exception {
    BleManager m = start(new BleManager(context, listener));
    assertEquals(asList(BleStateWaitForRadio, BleStateInitDone, BleStateIdle, BleStateScanning), events);
    // Adding S again once the manager has started is refused.
    assertThrows(BleConfigException.class, () -> m.addService(S, new ArrayList<>(), null));
    m.shutdown();
    // The first four entries are the start sequence; shutdown then reports the service stopping
    // and falls back to WaitForRadio.
    assertEquals(asList("stop", BleStateWaitForRadio), events.subList(4, 6));
    // No receiver for adapter state changes is left once shutdown returns.
    assertTrue(shadowOf(RuntimeEnvironment.getApplication())
        .getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)).isEmpty());
    // A null context or a null listener is rejected at construction.
    assertThrows(BleException.class, () -> new BleManager(null, listener));
    assertThrows(BleException.class, () -> new BleManager(context, null));
  }

  @Test
  public void remoteWritesLandInTheCharacteristicAndReadsServeIt() throws Exception {
    BleManager m = start(new BleManager(context, listener));
    BluetoothGattCharacteristic ch = BleHost.server.getService(S).getCharacteristic(C);
    BluetoothDevice remote = adapter.getRemoteDevice("11:22:33:44:55:66");
    ShadowBluetoothGattServer server = shadowOf(BleHost.server);
    events.clear();
    server.notifyOnCharacteristicWriteRequest(remote, 1, ch, false, true, 0, new byte[] {1, 2, 3});
    // Read at offset 1, answered from the data the write just published.
    server.getGattServerCallback().onCharacteristicReadRequest(remote, 2, 1, ch);
    assertEquals(asList("[1, 2, 3]", "read"), events);
    // Response 0 answered the write; response 1 is the read, offset 1 into {1, 2, 3}, giving {2,
    // 3}.
    assertArrayEquals(new byte[] {2, 3}, server.getResponses().get(1));
    // a long write is published only when the remote executes it
    server.notifyOnCharacteristicWriteRequest(remote, 3, ch, true, true, 0, new byte[] {4, 5});
    // Prepared writes of {4, 5} at offset 0 and {6} at offset 2 add up to {4, 5, 6}, but the
    // characteristic keeps {1, 2, 3} until onExecuteWrite with execute true.
    server.notifyOnCharacteristicWriteRequest(remote, 4, ch, true, true, 2, new byte[] {6});
    BleCharacteristic local = m.getServices().get(0).getCharacteristic(C);
    assertArrayEquals(new byte[] {1, 2, 3}, local.getReadData());
    server.getGattServerCallback().onExecuteWrite(remote, 5, true);
    assertArrayEquals(new byte[] {4, 5, 6}, local.getReadData());
    // the listener refuses access: nothing is written or reported
    allow = false;
    events.clear();
    server.notifyOnCharacteristicWriteRequest(remote, 6, ch, false, true, 0, new byte[] {9});
    assertTrue(events.isEmpty());
    assertArrayEquals(new byte[] {4, 5, 6}, local.getReadData());
  }

  @Test
  public void masterConnectsADeviceAboveTheThresholdAndWritesToIt() throws Exception {
    BleManager m = start(new BleManager(context, listener));
    // A device counts from -70 up: -71 below is ignored with no event, -70 exactly is connected.
    m.setRssiThreshold(-70);
    // Writing as master before any connection fails locally.
    assertThrows(BleLocalException.class, () -> m.writeCharacteristic(S, C, new byte[] {1}, 0));
    events.clear();
    BleHost.found("AA:BB:CC:DD:EE:01", S, -71);
    assertTrue(events.isEmpty());
    BluetoothDevice d = BleHost.found("AA:BB:CC:DD:EE:02", S, -70).getDevice();
    shadowOf(d).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    assertEquals(asList(BleStateConnecting, BleStateConnected), events);
    // Subscribing before services are discovered throws a remote exception.
    assertThrows(BleRemoteException.class, () -> m.subscribe(C));
    BluetoothGattService service = new BluetoothGattService(S, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(C, BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
    // Subscribe and unsubscribe write to this descriptor; its value after each call shows which
    // one ran.
    BluetoothGattDescriptor config = new BluetoothGattDescriptor(
        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE);
    ch.addDescriptor(config);
    service.addCharacteristic(ch);
    ShadowBluetoothGatt gatt = shadowOf(shadowOf(d).getBluetoothGatts().get(0));
    // The remote offers this service at discovery and lets notifications on ch be enabled.
    gatt.addDiscoverableService(service);
    gatt.allowCharacteristicNotification(ch);
    m.discoverServices();
    assertTrue(m.subscribe(C));
    assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
    m.unsubscribe(C);
    assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, config.getValue());
    // The last argument is an offset into the data: from {9, 8, 7} at 1, only {8, 7} is sent.
    assertTrue(m.writeCharacteristic(S, C, new byte[] {9, 8, 7}, 1));
    assertArrayEquals(new byte[] {8, 7}, gatt.getLatestWrittenBytes());
    m.disconnect();
    shadowOf(d).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    // After Connecting and Connected, the disconnect reports Disconnected and the manager goes
    // back to scanning.
    assertEquals(asList(BleStateDisconnected, BleStateScanning), events.subList(2, 4));
  }

  @Test
  public void slaveAdvertisesAtTheSetPowerLevel() throws Exception {
    BleManager m = new BleManager(context, listener);
    m.setMode(BleLibMode.BleLibModeSlave);
    m.setPowerLevel(BlePowerLevel.BleLibPowerLevelLow);
    start(m);
    // The low power level maps to the platform's low TX power in the settings handed to the stack.
    assertEquals(AdvertiseSettings.ADVERTISE_TX_POWER_LOW, BleHost.advertised.getTxPowerLevel());
    // The test answers the start itself; Advertising follows this success report.
    BleHost.advertiser.onStartSuccess(BleHost.advertised);
    // The mode change is reported at once, before the adapter comes on.
    assertEquals(asList(BleStateWaitForRadio, BleLibMode.BleLibModeSlave, BleStateInitDone, BleStateIdle, BleStateAdvertising), events);
  }

  @Test
  public void slaveAdvertisesAgainAfterAFailedStartAndHearsARemoteLeave() throws Exception {
    BleManager m = new BleManager(context, listener);
    m.setMode(BleLibMode.BleLibModeSlave);
    // A second, empty service under C; with the S that start adds, the manager holds two.
    m.addService(C, new ArrayList<>(), null);
    // Every advertising start fails at once while start runs.
    BleHost.failure = AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR;
    start(m);
    BleHost.failure = 0;
    BleHost.advertised = null;
    // Confirming the second service starts advertising again, now without failure; advertised was
    // nulled so that a new request proves it.
    BleHost.confirmService(C);
    assertNotNull(BleHost.advertised);
    BleHost.advertiser.onStartSuccess(BleHost.advertised);
    BluetoothDevice remote = adapter.getRemoteDevice("11:22:33:44:55:66");
    BluetoothGattServerCallback server = shadowOf(BleHost.server).getGattServerCallback();
    events.clear();
    server.onConnectionStateChange(remote, 0, BluetoothProfile.STATE_CONNECTED);
    server.onConnectionStateChange(remote, 0, BluetoothProfile.STATE_DISCONNECTED);
    // On disconnect, each of the two services reports a stop before Disconnected.
    assertEquals(asList(BleStateConnected, "stop", "stop", BleStateDisconnected), events);
  }

  @Test
  public void modeSetWhileTheAdapterIsOnStopsTheOldModeAndStartsTheNew() throws Exception {
    BleManager m = start(new BleManager(context, listener));
    events.clear();
    m.setMode(BleLibMode.BleLibModeSlave);
    // Switching to slave stops scanning: no scan callback remains registered.
    assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    BleHost.advertiser.onStartSuccess(BleHost.advertised);
    assertEquals(asList(BleLibMode.BleLibModeSlave, BleStateIdle, BleStateAdvertising), events);
  }

  @Test
  public void aDeviceWithoutAdapterIsNotSupportedAndShutsDown() throws Exception {
    // With no Bluetooth support, setMode reports no mode change, and shutdown still falls back to
    // WaitForRadio.
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    BleManager m = new BleManager(context, listener);
    m.setMode(BleLibMode.BleLibModeSlave);
    m.shutdown();
    assertEquals(asList(BleStateErrorNotSupported, BleStateWaitForRadio), events);
  }

  @Test
  public void slaveIsRefusedWithoutMultiAdvertising() throws Exception {
    // Without multiple advertisement support, the slave request is dropped and the manager stays
    // master, reporting no mode change.
    shadowOf(adapter).setIsMultipleAdvertisementSupported(false);
    BleManager m = new BleManager(context, listener);
    m.setMode(BleLibMode.BleLibModeSlave);
    start(m);
    assertEquals(BleLibMode.BleLibModeMaster, m.getMode());
    assertFalse(events.contains(BleLibMode.BleLibModeSlave));
  }

  @Test
  public void adapterOffEndsNotActivatedAndOnStartsAgain() throws Exception {
    start(new BleManager(context, listener));
    events.clear();
    // Turning off closes the GATT server. Going straight to ON without TURNING_ON skips
    // WaitForRadio and opens a new server that BleHost records. The final OFF without TURNING_OFF
    // reports only ErrorNotActivated.
    BleHost.adapter(context, STATE_TURNING_OFF);
    BleHost.adapter(context, STATE_OFF);
    assertTrue(shadowOf(BleHost.server).isClosed());
    BleHost.adapter(context, STATE_ON);
    BleHost.confirmService(S);
    BleHost.adapter(context, STATE_OFF);
    assertEquals(asList(BleStateTurningOff, BleStateErrorNotActivated, BleStateInitDone, BleStateIdle,
        BleStateScanning, BleStateErrorNotActivated), events);
  }
}
