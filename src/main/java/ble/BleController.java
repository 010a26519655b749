/*
 * Runs one BLE role at a time. In slave mode it advertises the given services; in master mode it
 * scans for them and connects to the first device found with a strong enough signal. Scanning and
 * advertising go to a BleScanAdvertiserImpl built in the constructor with this controller as its
 * listener, so platform callbacks come back through onDeviceFound, onAdvertiseStarted, onScanError
 * and onAdvertiseError. Those callbacks move the shared BleManager state machine and fall back to
 * setState with the general error state when a transition throws. A found device is stored in the
 * DeviceHolder, where connectDevice and cleanup read it back.
 */
package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.ScanCallback;

import java.util.ArrayList;
import java.util.UUID;

/*
    Handle advertising, scanning and connecting details.
 */
public final class BleController implements BleEventListener {

    static {
        BleLoader.init();
    }

    private BleAdapter bleAdapter;

    private int rssiThreshold;

    private DeviceHolder deviceRegistry;

    private BleManager stateMachine;

    private BleConnectionHandler connectionHandler;

    private BleLibMode mode;

    private BlePowerLevel txPower;

    private final BleScanAdvertiser scanAdvertiser;

    public BleController(
            BleManager stateMachine,
            DeviceHolder deviceRegistry,
            BleAdapter bleAdapter,
            BleConnectionHandler connectionHandler,
            BleLibMode mode,
            BlePowerLevel txPower) {

        this.bleAdapter = bleAdapter;
        // Default minimum RSSI for accepting a found device; setRssiThreshold can change it.
        this.rssiThreshold = -70;

        this.connectionHandler = connectionHandler;

        this.stateMachine = stateMachine;
        this.deviceRegistry = deviceRegistry;

        this.mode = mode;
        this.txPower = txPower;

        // create instance
        this.scanAdvertiser = new BleScanAdvertiserImpl(
                this.bleAdapter,
                this);
    }

    /*
     * Make the library act as a slave: advertise a service
     */
    private boolean advertiseSlave(ArrayList<UUID> services) throws BleException {
        try {
            // Uses the transmit power current at call time, so setTxPower affects only later
            // starts.
            return this.scanAdvertiser.startAdvertising(services, this.txPower);
        } catch (UnsupportedOperationException exception) {
            // throw wrapper, so BleException is the only thing seen above
            throw new BleException(exception);
        }
    }

    /*
     * Connect to a stored device if possible
     */
    private boolean connectDevice() {
        // Returns false without connecting when no device is stored or the connection handler has
        // no free slot.
        BleDevice device = this.deviceRegistry.getDevice();
        if (!device.hasDevice()) {
            return false;
        }

        boolean slotAvailable = this.connectionHandler.canConnect();
        if (!slotAvailable) {
            return false;
        }

        // we can have one more connection, try to connect now!

        try {
            if (!this.connectionHandler.connect(device)) {
                return false;
            }
            return true;
        } catch (BleAttException error) {
            // A failed connect moves the state machine to disconnected. If that transition is
            // refused, the state is forced to the general error state.
            try {
                this.stateMachine.transitionTo(BleState.BleStateDisconnected);
            } catch (BleException e) {
                this.stateMachine.setState(BleState.BleStateErrorGeneral);
            }
            return false;
        }
    }

    /*
     * Make the library act as a master: scan for advertised services
     */
    private boolean startScanMaster(ArrayList<UUID> services) throws BleException {

        // A started scan maps to the scanning state and a failed one to the general error state.
        // Either transition can throw BleException to the caller.
        boolean acting = this.scanAdvertiser.startScan(services);

        if (acting) {
            this.stateMachine.transitionTo(BleState.BleStateScanning);
        } else {
            this.stateMachine.transitionTo(BleState.BleStateErrorGeneral);
        }

        return acting;
    }

    /*
     * Turn off advertising lib will no longer be discoverable
     */
    private void stopAdvertising() {
        this.scanAdvertiser.stopAdvertising();
    }

    /*
     * Turn off scanning: lib will no longer scan proximal devices
     */
    private void stopScanning() {
        this.scanAdvertiser.stopScan();
    }

    @Override
    public void onScanError(int errorCode) {
        try {
            // An already-started scan still counts as scanning; every other scan error forces the
            // general error state.
            if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                this.stateMachine.transitionTo(BleState.BleStateScanning);
            } else {
                this.stateMachine.setState(BleState.BleStateErrorGeneral);
            }
        } catch (BleException error) {
            this.stateMachine.setState(BleState.BleStateErrorGeneral);
        }
    }

    @Override
    public void onAdvertiseError(int errorCode) {
        try {
            // Already started, too many advertisers, and any code greater than
            // ADVERTISE_FAILED_FEATURE_UNSUPPORTED are treated as active advertising, the same
            // codes for which BleScanAdvertiserImpl keeps its advertising flag set. Other codes
            // force the general error state.
            if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED ||
                    errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS ||
                    errorCode > AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
                this.stateMachine.transitionTo(BleState.BleStateAdvertising);
            } else {
                this.stateMachine.setState(BleState.BleStateErrorGeneral);
            }
        } catch (BleException error) {
            this.stateMachine.setState(BleState.BleStateErrorGeneral);
        }
    }

    /*
     * Disconnect the stored device, if any, and release the connection handler
     */
    public void cleanup() throws BleAttException {

        // Any exception while reading or disconnecting the device is rethrown as BleAttException.
        // The handler is released in every case, including after such a failure.
        try {
            BleDevice device = deviceRegistry.getDevice();
            if (device != null && device.hasDevice()) {
                connectionHandler.disconnect();
            }
        } catch (Exception e) {
            throw new BleAttException(e);
        } finally {
            connectionHandler.release();
        }
    }

    /**
     * Takes effect on the next start or stop; a scan or advertisement already running is not
     * changed.
     */
    public void setMode(BleLibMode mode) {
        this.mode = mode;
    }

    public void setTxPower(BlePowerLevel level) {
        this.txPower = level;
    }

    public void setRssiThreshold(int db) {
        this.rssiThreshold = db;
    }

    public boolean start(ArrayList<UUID> services) throws BleException {
        // Master mode stops any running scan before starting one, so a repeated start replaces the
        // earlier scan and its service list.
        switch (this.mode) {
            case BleLibModeSlave:
                return this.advertiseSlave(services);
            case BleLibModeMaster:
                this.stopScanning();
                return this.startScanMaster(services);
        }
        return false;
    }

    public int getRssiThreshold() {
        return this.rssiThreshold;
    }

    /*
     * Immediate halt of scanning or advertising
     */
    public void halt() {
        this.stop();
    }

    /**
     * Ends only a scan; in slave mode advertising keeps running.
     */
    public void stopScanIfMaster() {
        if (this.mode == BleLibMode.BleLibModeMaster) {
            this.stopScanning();
        }
    }

    /*
     * Stop advertising or scanning, depending on the mode
     */
    public void stop() {

        switch (this.mode) {
            case BleLibModeSlave:
                this.stopAdvertising();
                break;
            case BleLibModeMaster:
                this.stopScanning();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] record) {

        // if we are full we just ignore devices until there's place again
        if (!this.connectionHandler.hasCapacity()) {
            return;
        }

        // A device reported while a connection is under way is ignored. If the state cannot be
        // read, processing continues as if no connection were under way.
        try {
            if (this.stateMachine.getState() == BleState.BleStateConnecting) {
                return;
            }
        } catch (BleException e) {
            // failed to get state, but we can't do anything as we come from the ble callbacks
        }

        // For example, with the default threshold of -70, a device at -80 is rejected and the scan
        // restarts, while one at -65 goes on to connect.
        if (rssi < this.rssiThreshold) {
            // signal too weak: restart scanning
            this.scanAdvertiser.restartScan();
            return;
        }

        // The scan is stopped before the connecting transition. If that transition is refused, no
        // device is stored and no connection is tried, but the scan stays stopped.
        this.scanAdvertiser.stopScan();
        try {
            this.stateMachine.transitionTo(BleState.BleStateConnecting);
        } catch (BleException e) {
            return;
        }
        // Stored before connectDevice, which reads the device back from the registry.
        this.deviceRegistry.setDevice(device);
        this.connectDevice();
    }

    @Override
    public void onAdvertiseStarted(AdvertiseSettings advertiseSettings) {
        try {
            // A refused transition to advertising forces the general error state.
            this.stateMachine.transitionTo(BleState.BleStateAdvertising);
        } catch (BleException e) {
            this.stateMachine.setState(BleState.BleStateErrorGeneral);
        }
    }
}
