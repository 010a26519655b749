/*
 * Runs BLE scanning and advertising on the adapter's scanner and advertiser and reports platform
 * results to a BleEventListener. The two callback objects built in the constructor are reused for
 * every start and stop, because the platform matches a stop call to the callback given at start.
 * The advertising and starting flags are guarded by lock because the advertise callback changes
 * them from platform threads. The scanning flag and the stored scan services are not locked.
 * restartScan depends on startScan having stored its service list first.
 */
package ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/*
 * Shortcut class for scanning and advertising methods
 */
@TargetApi(21)
public class BleScanAdvertiserImpl implements BleScanAdvertiser {

    static {
        BleLoader.init();
    }

    /**
     * Services from the last startScan call, kept so restartScan can repeat the scan; null until
     * the first call.
     */
    private ArrayList<UUID> scanUuids;
    private ArrayList<UUID> advertiseUuids;

    private final BleAdapter adapter;

    private final BleEventListener listener;

    private final Object lock;
    /**
     * True from a started scan until stopScan; stopScan does nothing while it is false.
     */
    private boolean scanning = false;
    private boolean advertising = false;
    /**
     * True from startAdvertising until the platform reports success or failure; while it is true,
     * stopAdvertising returns early.
     */
    private boolean starting;

    private ScanCallback scanCallback = null;
    private AdvertiseCallback advertiseCallback = null;

    public BleScanAdvertiserImpl(BleAdapter adapter, BleEventListener listener) {
        this.adapter = adapter;
        this.listener = listener;

        this.lock = new Object();
        this.starting = false;

        this.scanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // nothing yet for batch scanning
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);

                // An already-started scan means a scan is active, so the flag is set before the
                // listener gets the error.
                if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                    BleScanAdvertiserImpl.this.scanning = true;
                }

                if (BleScanAdvertiserImpl.this.listener != null) {
                    BleScanAdvertiserImpl.this.listener.onScanError(errorCode);
                }
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                // Each single result is passed on with its device, signal strength and raw
                // advertisement bytes; batch results are not forwarded.
                BluetoothDevice device = result.getDevice();
                int rssi = result.getRssi();
                byte scanRecord[] = result.getScanRecord().getBytes();

                if (BleScanAdvertiserImpl.this.listener != null) {
                    BleScanAdvertiserImpl.this.listener.onDeviceFound(device, rssi, scanRecord);
                }
            }
        };

        this.advertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartFailure(int errorCode) {
                super.onStartFailure(errorCode);
                synchronized (BleScanAdvertiserImpl.this.lock) {
                    // A failure ends the pending start and clears advertising. The flag is then
                    // set back for already started, too many advertisers, or any code above
                    // ADVERTISE_FAILED_FEATURE_UNSUPPORTED.
                    BleScanAdvertiserImpl.this.starting = false;
                    BleScanAdvertiserImpl.this.advertising = false;
                    if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
                        BleScanAdvertiserImpl.this.advertising = true;
                    }

                    if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
                        BleScanAdvertiserImpl.this.advertising = true;
                    }

                    if (errorCode > AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
                        BleScanAdvertiserImpl.this.advertising = true;
                    }
                }

                if (BleScanAdvertiserImpl.this.listener == null) {
                    return;
                }

                // The listener is called only after the lock is released.
                BleScanAdvertiserImpl.this.listener.onAdvertiseError(errorCode);
            }

            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                super.onStartSuccess(settingsInEffect);
                synchronized (BleScanAdvertiserImpl.this.lock) {
                    // Success only clears the pending flag, because advertising was already set to
                    // true when the start was requested.
                    BleScanAdvertiserImpl.this.starting = false;
                }

                if (BleScanAdvertiserImpl.this.listener != null) {
                    BleScanAdvertiserImpl.this.listener.onAdvertiseStarted(settingsInEffect);
                }
            }
        };

    }

    @Override
    public boolean restartScan() {

        // Returns false if no scan was ever started. Otherwise it stops the current scan, if any,
        // and starts again with the stored services.
        if (this.scanUuids == null) {
            return false;
        }

        this.stopScan();

        return this.startScan(this.scanUuids);
    }

    /*
     * Start scanning, given the set of BLE services to search for
     */
    public boolean startScan(ArrayList<UUID> services) {
        // Stored before the scanner check, so a restart after a failed start still uses these
        // services.
        this.scanUuids = services;
        BluetoothLeScanner scanner = this.adapter.getScanner();

        if (scanner == null) {
            // we could not get a hold of a scanner for the device
            return false;
        }

        // Low latency mode with a zero report delay delivers each result at once through
        // onScanResult instead of in batches.
        ScanSettings settings =
                new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setReportDelay(0)
                        .build();

        // An empty service list adds no filter, so every advertising device is reported. With
        // several services, only the first is matched.
        List<ScanFilter> filters = new ArrayList<ScanFilter>(1);

        // filter on the first service uuid only
        if (!services.isEmpty()) {
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(this.scanUuids.get(0))).build();
            filters.add(filter);
        }

        scanner.startScan(filters, settings, this.scanCallback);

        // Set as soon as the start call returns, without waiting for onScanFailed; an
        // already-started failure sets it again.
        this.scanning = true;

        return true;
    }

    /*
     * Stop advertising the current device so others can connect to it
     */
    public boolean stopAdvertising() {
        // While a start is pending, this returns true without stopping anything and leaves the
        // flags unchanged.
        if (this.starting) {
            // advertising is still being started
            return true;
        }

        BluetoothLeAdvertiser advertiser = this.adapter.getAdvertiser();
        synchronized (this.lock) { // only attempt to stop when advertising
            // The flag is cleared under the lock before the platform stop, so a second concurrent
            // stop returns false instead of stopping twice.
            if (!this.advertising) {
                return false;
            }
            this.advertising = false;
        }

        // If no advertiser is available at this point, the flag stays cleared and false is
        // returned.
        if (advertiser == null) {
            return false;
        }
        advertiser.stopAdvertising(this.advertiseCallback);
        return true;
    }

    /*
     * Start advertising the device, given the BLE services it provides
     */
    public boolean startAdvertising(ArrayList<UUID> services, BlePowerLevel power) {
        BluetoothLeAdvertiser advertiser = this.adapter.getAdvertiser();

        if (advertiser == null) {
            // we could not get a hold of an advertiser for the device
            return false;
        }

        // Refuses to start if already advertising; otherwise marks the start as pending and
        // advertising before releasing the lock, so a callback that comes before the start call
        // returns settles the flags.
        synchronized (this.lock) { // only attempt to start when not advertising
            if (this.advertising) {
                return false;
            }

            this.starting = true;
            this.advertising = true;
        }

        // build required data packets and settings

        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
        this.advertiseUuids = services;

        AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
        // Advertises in low latency, connectable mode at the level from the given BlePowerLevel. A
        // timeout of zero leaves advertising running until it is stopped.
        settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        settingsBuilder.setConnectable(true);
        settingsBuilder.setTxPowerLevel(power.getLevel());
        settingsBuilder.setTimeout(0);

        // build advertisements (each service as an advertisement to be broadcasted)
        for (UUID uuid : this.advertiseUuids) {
            // All service UUIDs go into a single advertise data packet, along with the transmit
            // power level.
            dataBuilder.addServiceUuid(new ParcelUuid(uuid));
        }
        dataBuilder.setIncludeTxPowerLevel(true);

        // Returning true only means the request was submitted; the outcome arrives later through
        // advertiseCallback.
        advertiser.startAdvertising(settingsBuilder.build(),
                dataBuilder.build(), this.advertiseCallback);

        return true;
    }

    @Override
    public boolean stopScan() {
        // Returns false when there is no scanner or no running scan. Otherwise it stops the scan
        // on the shared callback and clears the flag.
        BluetoothLeScanner scanner = this.adapter.getScanner();
        if (scanner == null) {
            return false;
        }
        if (!this.scanning) {
            return false;
        }

        scanner.stopScan(this.scanCallback);
        this.scanning = false;
        return true;
    }
}
