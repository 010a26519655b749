package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Main Class handling the BLE state. Implements the GattServerListener Interface.
 */
final class BleManager implements GattServerListener {
	
	static {BleLoader.load();}
	
	//Memory
	private Context						context;
	private BleAdapter					adapter;
	private BleController				controller;
	private BluetoothManager			bluetoothManager;
	private BleStateListener			callback;
	private BleLibMode				mode;
	private BlePowerLevel				powerLevel;
	private BleState					state;
	private BleConnectionHandler		connectionManager;
	private BleAdapterState			adapterState;
	private BleLibMode				requestedMode;
	private DeviceHolder			deviceHolder;
	private ArrayList<UUID>				filterUuids;
	private boolean						bleSupported;
	
	/**
	 * Default Constructor for the Ble Manager.
	 * 
	 * @param context  Android Activity Context
	 * @param callback A callback method for each different BLE State.
	 * @throws BleException 
	 */
	public BleManager(Context context, BleStateListener callback) throws BleException {
		// The context is checked first because every later step needs it. The mode starts as
		// master, and requestedMode stays null until setMode.
		this.context = context;
		if (this.context == null) {
			throw new BleException("Context not valid");
		}
		this.filterUuids = new ArrayList<UUID>(1);
		this.bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (this.bluetoothManager == null) {
			throw new BleException("No Bluetooth Support found");
		}
		this.adapter = new BleAdapter(bluetoothManager);
		this.deviceHolder = new DeviceHolder();
		this.connectionManager = new BleConnectionHandler(this.context,this.bluetoothManager,adapter,deviceHolder,this);
		// This registration is undone in shutdown, after the reset state has run.
		this.context.registerReceiver(this.stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		this.callback = callback;
		if (this.callback == null) {
			throw new BleException("Callback Object is not valid");
		}
		this.mode = BleLibMode.BleLibModeMaster;
		this.powerLevel = BlePowerLevel.BleLibPowerLevelHigh;
		this.state = BleState.BleStateWaitForRadio;
		this.adapterState = BleAdapterState.BleAdapterStateUnknown;
		// BLE support is detected once here. isBleUsable can still be overridden by
		// BlePlatform.isBleForced.
		this.bleSupported = adapter.hasBleFeature(this.context);
		// The controller gets the initial mode and power level. Later mode changes are pushed
		// through setMode.
		this.controller = new BleController(this,deviceHolder,adapter,connectionManager,this.mode,powerLevel);
	}
	

	/**
	 * Use internal Broadcast receiver to publish events from Android OS to here
	 */
	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		
		// Only adapter state broadcasts are handled. The state machine runs only when the adapter
		// state really changed, and its errors are dropped because a broadcast has no caller to
		// report to.
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				if (!handleAdapterStateChange()) {
					return;
				}
				try {
					runStateMachine();
				} catch (BleException ex) {
					return;
				}
			}
		}
	};
	
	/**
	 * Internal handler for adapter state change
	 * 
	 * @return State changed or not
	 */
	private boolean handleAdapterStateChange() {
		// A repeated broadcast with the same adapter state returns false, so the state machine is
		// not re-run.
		BleAdapterState newAdapterState = adapter.getBleState();
		if (newAdapterState == this.adapterState) {
			return false;
		}
		this.adapterState = newAdapterState;
		// While BLE is unusable, every adapter change maps to ErrorNotSupported.
		if (!this.isBleUsable()) {
			this.state = BleState.BleStateErrorNotSupported;
			return true;
		}

		switch (newAdapterState) {
		case BleAdapterStateTurningOn:
			this.state = BleState.BleStateWaitForRadio;
			break;
		case BleAdapterStateOn:
			// A requested mode is applied only once the adapter is on and canUseMode allows it;
			// otherwise the previous mode stays. The controller, connection handler and callback
			// are updated in that order.
			if (this.requestedMode != null && this.mode != this.requestedMode) {
				if (this.canUseMode(this.requestedMode)) {
					this.mode = this.requestedMode;
					controller.setMode(this.mode);
					connectionManager.setMode(mode);
					if (this.callback != null) {
						callback.onModeChanged(this.mode);
					}
				}
			}
			state = BleState.BleStateBleAdapterReady;
			break;
		case BleAdapterStateTurningOff:
			state = BleState.BleStateTurningOff;
			break;
		case BleAdapterStateOff:
			// Off without a preceding TurningOff counts as forced. Off after a graceful TurningOff
			// becomes ErrorNotActivated.
			if (state != BleState.BleStateTurningOff) {
				state = BleState.BleStateTurningOffForced;
			} else {
				if (state != BleState.BleStateTurningOffForced) {
					state = BleState.BleStateErrorNotActivated;
				} else {
					return true;
				}
			}
			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * Check if Mode is allowed to set
	 * 
	 * @param mode Mode to check.
	 * @return True if Mode is allowed, otherwise false
	 */
	private boolean canUseMode(BleLibMode mode) {
		if (!this.isAdapterOn()) {
			return false;
		}
		if (!this.isBleUsable()) {
			return false;
		}

		switch (mode) {
		case BleLibModeMaster:
			return true;
		case BleLibModeSlave:
			// Slave mode requires multiple-advertisement support from the adapter.
			if (!adapter.isMultiAdvertisingSupported()) {
				return false;
			}
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Restart Device Search
	 * @throws BleException 
	 */
	private void onConnectionLost() throws BleException  {
		// Acts only when the connection handler reports no connection.
		if (!connectionManager.isConnected()) {
			this.state = BleState.BleStateDisabled;
			runStateMachine();
		}
	}

	/**
	 * Searching of Devices.
	 */
	private void startScanning() throws BleException {
		// The server is started before the controller, and the controller starts only if a
		// connection is reported.
		this.connectionManager.startServer();
		if (this.connectionManager.isConnected()) {
			controller.start(this.filterUuids);
		}
	}

	/**
	 * Run the action of the current state and notify the callback.
	 * @throws BleException 
	 */
	private void runStateMachine() throws BleException {
		// BleStateUnknown means "keep whatever state the action left". TurningOff, Disabled and
		// Connected keep their state, while TurningOffForced writes state directly.
		BleState newState = BleState.BleStateUnknown;
		try {
			switch (state) {
			case BleStateReset:
				// ATT errors during reset are swallowed. Release also runs in finally, so it runs
				// even if an earlier step throws, and the state always moves to WaitForRadio.
				try {
					this.connectionManager.reset();
					controller.halt();
					controller.cleanup();
					this.connectionManager.release();
				} catch (BleAttException  ex) {
				}
				finally {
					this.connectionManager.release();
				}
				newState = BleState.BleStateWaitForRadio;
				break;
			case BleStateTurningOff:
				connectionManager.turnOff();
				controller.halt();
				controller.cleanup();
				connectionManager.release();
				break;
			case BleStateTurningOffForced:
				try {
					connectionManager.turnOff();
					controller.halt();
				} catch (BleAttException e) {
				} finally {
					connectionManager.release();
				}
				this.state = BleState.BleStateErrorNotActivated;
				break;
			case BleStateBleAdapterReady:
				this.connectionManager.initialize();
				newState = BleState.BleStateInitDone;
				break;

			case BleStateInitDone:
				newState = BleState.BleStateIdle;
				break;
			case BleStateDisabled:
				controller.stop();
				break;
			case BleStateConnected:
				controller.stopScanIfMaster();
				connectionManager.onConnected();
				break;
			default:
				break;
			}
			if (newState != BleState.BleStateUnknown) {
				state = newState;
			}
			// The callback sees the state reached by this run. Disconnected is reported once, then
			// stored as Idle.
			if (callback != null) {
				callback.onStateChanged(state);
			}
			if (state == BleState.BleStateDisconnected) {
				state = BleState.BleStateIdle;
			}
			// The controller restarts only from Idle with an active connection.
			if (state == BleState.BleStateIdle && isConnected()) {
				controller.start(filterUuids);
			}
			return;
		} catch (BleAttException e) {
			throw new BleException(e);

		} catch (BleRemoteException e) {
			throw new BleException(e);
		} catch (BleLocalException e) {
			throw new BleException(e);
		} catch (Exception e) {
			throw new BleException(e);
		}

	}

	/**
	 * Return current library mode.
	 * 
	 * @return Returns BleLibModeSlave (Peripheral Device) or BleLibModeMaster
	 */
	public BleLibMode getMode() {
		return this.mode;
	}
	
	/**
	 * Connected UUID
	 * @return Connected uuid
	 */
	public UUID getConnectedDeviceUuid() {
		return this.connectionManager.getConnectedDeviceUuid();
	}
	
	/**
	 * Get the threshold value of the controller.
	 * @return threshold value
	 */
	public int getRssiThreshold() {
		// Returns the controller's RSSI threshold.
		return this.controller.getRssiThreshold();
	}

	/**
	 * Get Services of the connection handler.
	 * 
	 * @return All services
	 */
	public List<BleGattService> getServices() {
		return this.connectionManager.getServices();
	}

	/**
	 * @return Current Ble State
	 */
	protected BleState getState() throws BleException {
		return this.state;
	}

	/**
	 * 
	 * @return Adapter is activted
	 */
	public boolean isAdapterOn() {
		return this.adapter.getBleState() == BleAdapterState.BleAdapterStateOn;
	}

	/**
	 * @return BLE Connected
	 */
	public boolean isConnected() {
		return this.connectionManager.isConnected();
	}

	/**
	 * Check system BT if it supports Ble
	 * 
	 * @return Ble is used
	 */
	public boolean isBleUsable() {
		if(BlePlatform.isBleForced()) {
			return true;
		}
		return this.bleSupported;
	}
	
	/**
	 * Shutdown callBack.
	 * @throws BleException 
	 */
	public void shutdown() throws BleException  {
		// The stack is reset before the receiver is removed. If runStateMachine throws, the
		// receiver is still removed.
		this.state = BleState.BleStateReset;
		try {
			runStateMachine();
		} finally {
			this.context.unregisterReceiver(stateReceiver);
		}
	}
	
	/**
	 * Disconnect from connected device
	 */
	public void disconnect() {
		this.connectionManager.disconnect();
	}

	@Override
	/**
	 * Callback from remote device
	 * @param service Affected service
	 * @param characteristic Characteristic read
	 * @param clientUuid Remote client
	 * @param offset Offset of the read
	 */
	public void onCharacteristicRead(BleGattService service, BleCharacteristic characteristic, UUID clientUuid,int offset) {
		if (callback != null) {
			callback.onRemoteRead(service, characteristic, clientUuid,offset);
		}
	}

	@Override
	/**
	 * Called when the service is started, starts scanning.
	 * 
	 * @param service Service started
	 */
	public void onServiceStarted(BleGattService service)  {
		try {
			this.startScanning();
		} catch (BleException ex) {
			// The error state is entered through setState, which runs the state machine again and
			// ignores its errors.
			this.setState(BleState.BleStateErrorGeneral);
		}
	}

	@Override
	/**
	 * Callback from remote device
	 * @param service Affected service
	 * @param characteristic Characteristic changed
	 * @param clientUuid Remote client
	 * @param offset Offset of the write
	 */
	public void onCharacteristicWrite(BleGattService service, BleCharacteristic characteristic, UUID clientUuid,int offset) {
		if (callback != null) {
			callback.onRemoteWrite(service, characteristic,clientUuid, offset);
		}
	}

	@Override
	/**
	 * Callback from remote device
	 * @param service Affected service
	 * @param characteristic Characteristic accessed
	 * @param remoteUuid Remote client
	 * @param offset Offset of the access
	 */
	public boolean onAccessChecked(BleGattService service, BleCharacteristic characteristic, UUID remoteUuid,int offset) {
		if (callback != null) {
			return callback.onRemoteAccessChecked(service, characteristic,remoteUuid,offset);
		}
		// With no callback, access checks are denied.
		return false;
	}
	
	@Override
	public void onServiceStopped(BleGattService service) {
		if (callback != null) {
			callback.onRemoteServiceStop(service);
		}
		// During reset a stopped service is expected, so no restart is attempted.
		if(this.state == BleState.BleStateReset){
			return;
		}
		try {
			this.onConnectionLost();
		} catch (BleException ex) {
			this.setState(BleState.BleStateErrorGeneral);
		}
	}


	@Override
	/**
	 * Callback from remote device
	 * @param service Affected service
	 */
	public void onConnectionClosed(BleGattService service) {
		if (callback != null) {
			callback.onRemoteServiceStop(service);
		}
	}

	@Override
	/**
	 * Callback on connection state change
	 * @param connectionState New state of connection
	 */
	public void onConnectionStateChanged(BleConnectionState connectionState) {
		// Connecting leaves the state unchanged, but the current state's action still runs again.
		switch(connectionState){
		case BleConnectionStateConnected:
			state = BleState.BleStateConnected;
			break;
		case BleConnectionStateDisconnected:
			state = BleState.BleStateDisconnected;
			break;
		default:
			break;
		}
		try {
			this.runStateMachine();
		} catch (BleException ex) {
			this.setState(BleState.BleStateErrorGeneral);
		}
	}
	
	/**
	 * Set Filter for device scanning.
	 * @param uuid Filter value
	 * @throws BleException 
	 */
	public void setFilterUuid(UUID uuid) throws BleException {
		if(uuid == null) {
			throw new BleException("Scanning or Adv data must not be null");
		}
		// Only one filter is kept; a new call replaces the previous UUID.
		this.filterUuids.clear();
		this.filterUuids.add(uuid);
	}
	
	/**
	 * Set the threshold value of the controller.
	 * @param rssiThreshold New value
	 */
	public void setRssiThreshold(int rssiThreshold) {
		// The value goes to the controller's RSSI threshold setter.
		this.controller.setRssiThreshold(rssiThreshold);
	}
	
	/**
	 * Add Service
	 * @param serviceUuid
	 * @param characteristics
	 * @param secondaryServiceUuid
	 */
	public void addService(UUID serviceUuid, ArrayList<BleCharacteristic> characteristics,UUID secondaryServiceUuid) throws BleSetupException, BleConfigException {
		BleGattService newService = new BleGattService(serviceUuid,characteristics,secondaryServiceUuid);
		this.connectionManager.addService(newService);
	}
	
	/**
	 * Set state of Ble Stack
	 * @param state newState for BLE
	 */
	protected void setState(BleState state) {
		this.state = state;
		// Errors from running the new state are discarded.
		try {
			this.runStateMachine();
		} catch (BleException ex) {}
	}
	
	/**
	 * Set TX Power
	 * @param powerlevel
	 */
	public void setPowerLevel(BlePowerLevel powerlevel) {
		this.controller.setTxPower(powerlevel);
	}
	
	/**
	 * Connect to a predefined device
	 * @param deviceUUID Device to connect to
	 * @return Result of the connection handler
	 * @throws BleAttException 
	 */
	public boolean connect(UUID deviceUUID) throws BleAttException {
		return this.connectionManager.connect(deviceUUID);
	}
	
	/**
	 * Write data to a Characteristic.
	 * @return Result of the write attempt
	 * @throws BleRemoteException 
	 * @throws BleLocalException 
	 * @throws BleOperationException 
	 */
	public boolean writeCharacteristic(final UUID service, final UUID characteristic, final byte[] data, final int offset) throws BleRemoteException, BleLocalException, BleOperationException {
		return this.connectionManager.writeCharacteristic(service,characteristic,data,offset);
	}

	/**
	 * @param state New State
	 * @throws BleException 
	 */
	protected void transitionTo(BleState state) throws BleException {
		this.state = state;
		this.runStateMachine();
	}
	
	/**
	 * Set mode
	 * @param mode
	 * @throws BleException 
	 */
	public void setMode(BleLibMode mode) throws BleException {
		// The mode is applied when handleAdapterStateChange sees a new adapter state. If the adapter
		// is already on and the mode can be used, what the old mode started is stopped, the On state
		// is read afresh to apply the new mode, and the controller starts again from Idle.
		// Otherwise the request waits for the next change to On.
		this.requestedMode = mode;
		if(this.handleAdapterStateChange()) {
			this.runStateMachine();
		} else if (this.mode != mode && this.canUseMode(mode)) {
			controller.stop();
			this.adapterState = BleAdapterState.BleAdapterStateUnknown;
			this.handleAdapterStateChange();
			this.transitionTo(BleState.BleStateInitDone);
		}
	}
	
	/**
	 * Subscribe to notification on Remote Characteristic
	 * @param characteristics Characteristic uuid
	 * @return Result of the connection handler
	 * @throws BleRemoteException 
	 * @throws BleLocalException 
	 * @throws BleAttException 
	 */
	public boolean subscribe(UUID characteristics) throws BleRemoteException, BleLocalException, BleAttException {
		return this.connectionManager.subscribe(characteristics);
	}

	/**
	 * Unsubscribe to notification on Remote Characteristic
	 * @param characteristics Characteristic uuid
	 * @throws BleRemoteException 
	 * @throws BleAttException 
	 */
	public void unsubscribe(UUID characteristics) throws BleRemoteException, BleAttException {
		this.connectionManager.unsubscribe(characteristics);
	}

	/**
	 * Scan for services on remote device
	 * @throws BleRemoteException 
	 * @throws BleLocalException 
	 * @throws BleAttException 
	 */
	public void discoverServices() throws BleRemoteException, BleLocalException, BleAttException {
		this.connectionManager.discoverServices();
	}
}
