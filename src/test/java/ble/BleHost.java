/*
 * Stands in for the Bluetooth stack in Robolectric tests of the BLE library. Two shadow
 * subclasses, listed in a test's @Config, record what the library hands the stack into static
 * fields: the last GATT server it opened, and the last advertising settings and callback. The
 * static helpers then act as the stack would. They flip the adapter state, confirm a service on
 * the recorded server, or deliver a scan result to every registered scanner callback. The fields
 * live as long as the JVM, so a test that sets failure sets it back to 0 itself.
 */
package ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBluetoothManager;

/**
 * Plays the Bluetooth stack on Robolectric's shadows: the two shadows below are Robolectric's own,
 * only keeping the GATT server and the advertising request that the library hands the stack, so
 * that a test can answer as the stack does.
 */
public final class BleHost {
  /**
   * Replaced each time the library opens a server, so after the adapter cycles it holds the newest
   * one; null until the first open.
   */
  static BluetoothGattServer server;
  static AdvertiseSettings advertised;
  static AdvertiseCallback advertiser;
  /** A failure code the stack answers a start with before startAdvertising returns, or 0. */
  static int failure;

  @Implements(BluetoothManager.class)
  public static class Manager extends ShadowBluetoothManager {
    @Implementation
    protected BluetoothGattServer openGattServer(Context c, BluetoothGattServerCallback cb, int transport) {
      return server = super.openGattServer(c, cb, transport);
    }
  }

  @Implements(BluetoothLeAdvertiser.class)
  public static class Advertiser extends ShadowBluetoothLeAdvertiser {
    @Implementation
    protected void startAdvertising(AdvertiseSettings s, AdvertiseData d, AdvertiseCallback cb) {
      super.startAdvertising(s, d, cb);
      advertised = s;
      advertiser = cb;
      // The failure is reported from inside the call, so the library sees onStartFailure before
      // its own startAdvertising returns; super has recorded the request either way.
      if (failure != 0) {
        cb.onStartFailure(failure);
      }
    }
  }

  /** The adapter moves to a state and says so in a broadcast. */
  static void adapter(Context context, int state) {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
    // The intent carries no extras, so a receiver learns the new state only by asking the adapter;
    // idling the main looper delivers the broadcast before this returns.
    context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The GATT server confirms the service it was given last. */
  static void confirmService(UUID service) {
    // Needs the library to have opened its server and added this service; otherwise server or the
    // looked-up service is null.
    shadowOf(server).getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, server.getService(service));
  }

  /** The scanner reports a device advertising the service. */
  static ScanResult found(String address, UUID service, int rssi) {
    // 18 bytes: a length byte of 17 (one type byte plus 16 UUID bytes), the type byte, then the
    // UUID. Each long is written little-endian, least significant half first, so the UUID's 16
    // bytes land fully reversed.
    ByteBuffer record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7);
    record.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record.array()), rssi, 0);
    // Delivered synchronously to every registered callback; the result is returned so the test can
    // reach its device.
    for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
      cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }
    return result;
  }
}
