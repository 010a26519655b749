/*
 * Runs both GATT roles for the library. Services wait in pending and go to the server one at a
 * time. addNext sends the next only while adding is empty, and onServiceAdded clears adding,
 * records a started service and sends the next. Remote writes land in a characteristic's write
 * buffer and reach its read side through swapBuffers, at once for plain writes or in
 * onExecuteWrite for prepared ones. The single client connection lives in gatt, and both client
 * and slave-mode server connection events reach the listener through reportConnection.
 */
package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The GATT side of the library: a GATT server holding the added services, whose remote reads and
 * writes go through the BleCharacteristic buffers, and one client connection to a found device.
 * Server and connection events go to the GattServerListener.
 */
final class BleConnectionHandler {

	static {BleLoader.load();}

	/** Client Characteristic Configuration descriptor, which switches notifications on and off. */
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final Context context;
	private final BluetoothManager bluetoothManager;
	/**
	 * Consulted only for its on/off state in canConnect.
	 */
	private final BleAdapter adapter;
	/**
	 * Holds the one device the handler works with. connect(UUID) and onConnected read it, a
	 * slave-mode connect sets it, and closeClient or a slave-mode disconnect releases it.
	 */
	private final DeviceHolder deviceHolder;
	private final GattServerListener listener;

	/**
	 * Every added service in order; it outlives server restarts, so initialize can add them all
	 * again.
	 */
	private final List<BleGattService> services = new ArrayList<BleGattService>();
	/** Services still to go to the server; Android takes one at a time, the next after onServiceAdded. */
	private final ArrayDeque<BleGattService> pending = new ArrayDeque<BleGattService>();
	/**
	 * Services the server confirmed. release reports each one stopped, a slave disconnect reports
	 * each one closed, and turnOff clears them without a word.
	 */
	private final List<BleGattService> started = new ArrayList<BleGattService>();
	/** Characteristics written by a long (prepared) write, published when the remote executes it. */
	private final Map<BleCharacteristic, BleGattService> prepared = new HashMap<BleCharacteristic, BleGattService>();
	/**
	 * The service the server is adding now, or null; addNext sends nothing while it is set.
	 */
	private BleGattService adding;
	/**
	 * Null before initialize and after release; addNext and respond do nothing while it is null.
	 */
	private BluetoothGattServer server;
	/**
	 * Non-null from a successful connectGatt until closeClient.
	 */
	private BluetoothGatt gatt;
	/**
	 * Only slave mode lets server connection events through.
	 */
	private BleLibMode mode = BleLibMode.BleLibModeMaster;
	/** True while the server serves the manager: from its first started service to reset or release. */
	private boolean connected;
	/**
	 * Set by onConnected and cleared on every close.
	 */
	private UUID connectedUuid;

	public BleConnectionHandler(Context context, BluetoothManager bluetoothManager, BleAdapter adapter, DeviceHolder deviceHolder, GattServerListener listener) {
		this.context = context;
		this.bluetoothManager = bluetoothManager;
		this.adapter = adapter;
		this.deviceHolder = deviceHolder;
		this.listener = listener;
	}

	/**
	 * Open the GATT server once the adapter is on and hand it the services added so far.
	 */
	public void initialize() throws BleLocalException {
		// Repeat calls return at once while the server is open; after release, a call opens a new
		// server.
		if (server != null) {
			return;
		}
		server = bluetoothManager.openGattServer(context, serverCallback);
		if (server == null) {
			throw new BleLocalException("GATT server not found");
		}
		// Rebuilt from all services, so services queued before the server existed are not sent
		// twice.
		pending.clear();
		pending.addAll(services);
		adding = null;
		addNext();
	}

	/**
	 * Duplicate Uuids are refused before anything changes; a second service with an existing Uuid
	 * throws and leaves both lists untouched.
	 */
	public void addService(BleGattService service) throws BleConfigException {
		for (BleGattService s : services) {
			if (s.getUuid().equals(service.getUuid())) {
				throw new BleConfigException("Service " + service.getUuid() + " already added");
			}
		}
		// Kept for later reopens, and queued so it goes at once if the server is open and idle.
		services.add(service);
		pending.add(service);
		addNext();
	}

	private void addNext() {
		// A service the server refuses is skipped, so the ones after it still go.
		while (server != null && adding == null && !pending.isEmpty()) {
			adding = pending.poll();
			// A false return means no onServiceAdded will come for this service, so adding is
			// cleared and the loop tries the next. True leaves adding set, which stops the loop
			// until the callback.
			if (!server.addService(adding.getGattService())) {
				adding = null;
			}
		}
	}

	/**
	 * Called by the manager when a service has started. The first one puts the server in service:
	 * the manager hears Connecting and runs its current state again (InitDone to Idle) before
	 * isConnected lets its controller start.
	 */
	public void startServer() {
		if (!connected) {
			listener.onConnectionStateChanged(BleConnectionState.BleConnectionStateConnecting);
			connected = true;
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public List<BleGattService> getServices() {
		// A copy, so callers cannot change the handler's list.
		return new ArrayList<BleGattService>(services);
	}

	public void setMode(BleLibMode mode) {
		this.mode = mode;
	}

	/**
	 * @return true while no client connection is open or opening; the handler keeps one at a time
	 */
	public boolean hasCapacity() {
		return gatt == null;
	}

	public boolean canConnect() {
		return hasCapacity() && adapter.getBleState() == BleAdapterState.BleAdapterStateOn;
	}

	/**
	 * Open the client connection to a found device; the result arrives through onConnectionStateChanged.
	 */
	public boolean connect(BleDevice device) throws BleAttException {
		// A null device, one with no platform device, a busy handler or an adapter that is not on
		// gives false, not an exception.
		if (device == null || !device.hasDevice() || !canConnect()) {
			return false;
		}
		try {
			// autoConnect false asks for a direct connection; clientCallback ignores events from
			// any connection other than the one stored here.
			gatt = device.getDevice().connectGatt(context, false, clientCallback);
		} catch (RuntimeException e) {
			throw new BleAttException(e);
		}
		// A null return leaves the handler free for another attempt.
		return gatt != null;
	}

	/**
	 * Connect to the held device, if it has this Uuid.
	 */
	public boolean connect(UUID deviceUuid) throws BleAttException {
		BleDevice device = deviceHolder.getDevice();
		// False with no held device, a null Uuid or a different Uuid; otherwise the result of
		// connect(BleDevice).
		return device != null && deviceUuid != null && deviceUuid.equals(device.getUuid()) && connect(device);
	}

	/**
	 * Called by the manager once it is Connected: the held device is the connected one.
	 */
	public void onConnected() {
		BleDevice device = deviceHolder.getDevice();
		connectedUuid = device == null ? null : device.getUuid();
	}

	public UUID getConnectedDeviceUuid() {
		return connectedUuid;
	}

	/**
	 * Close the connection to the device: the client one in master mode, a remote client's in slave
	 * mode. The end is reported when the stack confirms it.
	 */
	public void disconnect() {
		BleDevice device = deviceHolder.getDevice();
		// A client connection takes precedence; the server connection is cancelled only when there
		// is no client one.
		if (gatt != null) {
			gatt.disconnect();
		} else if (server != null && device != null && device.hasDevice()) {
			server.cancelConnection(device.getDevice());
		}
	}

	public void discoverServices() throws BleLocalException, BleRemoteException {
		if (gatt == null) {
			throw new BleLocalException("No device connected");
		}
		// False means the stack would not start discovery; the results arrive asynchronously.
		if (!gatt.discoverServices()) {
			throw new BleRemoteException("Service discovery could not start");
		}
	}

	/**
	 * Switch on notifications of a characteristic of the connected device.
	 */
	public boolean subscribe(UUID characteristic) throws BleLocalException, BleRemoteException {
		if (gatt == null) {
			throw new BleLocalException("No device connected");
		}
		// remote with a null service searches every discovered service, and it throws when the
		// characteristic is not found, as before any discovery.
		return notifications(remote(null, characteristic), true);
	}

	public void unsubscribe(UUID characteristic) throws BleRemoteException {
		// There is no connection check here: with gatt null, remote throws BleRemoteException.
		notifications(remote(null, characteristic), false);
	}

	/**
	 * Write data, from offset on, to a characteristic of the connected device.
	 */
	public boolean writeCharacteristic(UUID service, UUID characteristic, byte[] data, int offset) throws BleLocalException, BleRemoteException, BleOperationException {
		if (gatt == null) {
			throw new BleLocalException("No device connected");
		}
		BluetoothGattCharacteristic remote = remote(service, characteristic);
		// An offset equal to data.length is allowed and writes an empty value; for example, 5
		// bytes at offset 2 send bytes 2 to 4, three bytes.
		if (data == null || offset < 0 || offset > data.length) {
			throw new BleOperationException("No data to write at offset " + offset);
		}
		remote.setValue(Arrays.copyOfRange(data, offset, data.length));
		// True only means the write was queued, not that the remote accepted it.
		return gatt.writeCharacteristic(remote);
	}

	/**
	 * A discovered characteristic of the connected device, in the given service or in any.
	 */
	private BluetoothGattCharacteristic remote(UUID service, UUID characteristic) throws BleRemoteException {
		if (gatt != null) {
			for (BluetoothGattService s : gatt.getServices()) {
				BluetoothGattCharacteristic c = s.getCharacteristic(characteristic);
				// With a null service, the first discovered service holding the characteristic
				// wins, in gatt's order.
				if (c != null && (service == null || service.equals(s.getUuid()))) {
					return c;
				}
			}
		}
		throw new BleRemoteException("Characteristic " + characteristic + " not found on the remote device");
	}

	private boolean notifications(BluetoothGattCharacteristic characteristic, boolean enable) {
		// Local notification routing is set first; if it fails, the descriptor write is skipped.
		if (!gatt.setCharacteristicNotification(characteristic, enable)) {
			return false;
		}
		BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG);
		// A characteristic without the config descriptor counts as done once local routing is on.
		if (config == null) {
			return true;
		}
		config.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		return gatt.writeDescriptor(config);
	}

	/**
	 * Empty every characteristic and take the server out of service, so that nothing restarts the
	 * controller until the server starts again.
	 */
	public void reset() {
		// Services stay registered and started; only the characteristics' data and pending long
		// writes are dropped.
		connected = false;
		prepared.clear();
		for (BleGattService service : services) {
			for (BleCharacteristic characteristic : service.getCharacteristics()) {
				characteristic.reset();
			}
		}
	}

	/**
	 * The adapter goes off and takes the connection and the services with it: they end without a
	 * word to the remote or to the listener.
	 */
	public void turnOff() throws BleAttException {
		connected = false;
		// Cleared without onServiceStopped, so a later release reports nothing for these services;
		// the server itself stays open.
		started.clear();
		// closeClient also releases the held device.
		try {
			closeClient();
		} catch (RuntimeException e) {
			throw new BleAttException(e);
		}
	}

	/**
	 * Close the client connection and the server; each service that had started is reported stopped.
	 */
	public void release() {
		connected = false;
		closeClient();
		// Closed and nulled, so a later initialize opens a new server and adds every service
		// again.
		if (server != null) {
			server.close();
			server = null;
		}
		adding = null;
		prepared.clear();
		// Copied and cleared before the callbacks, so a listener that calls back into the handler
		// sees no started services.
		List<BleGattService> stopped = new ArrayList<BleGattService>(started);
		started.clear();
		for (BleGattService service : stopped) {
			listener.onServiceStopped(service);
		}
	}

	private void closeClient() {
		connectedUuid = null;
		// The held device is released even with no client connection, as in slave mode.
		deviceHolder.releaseDevice();
		// gatt is nulled before close, so the handler reads as free at once and the callback's
		// identity check drops late events from the closed connection.
		if (gatt != null) {
			BluetoothGatt g = gatt;
			gatt = null;
			g.close();
		}
	}

	private void reportConnection(int newState) {
		// Intermediate states such as connecting and disconnecting are not reported.
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			listener.onConnectionStateChanged(BleConnectionState.BleConnectionStateConnected);
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			listener.onConnectionStateChanged(BleConnectionState.BleConnectionStateDisconnected);
		}
	}

	private final BluetoothGattCallback clientCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			// Events from a connection this handler has closed or replaced are ignored.
			if (g != gatt) {
				return;
			}
			// Closing before reporting means the listener already sees hasCapacity true when it
			// hears Disconnected.
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				closeClient();
			}
			reportConnection(newState);
		}
	};

	private final BluetoothGattServerCallback serverCallback = new BluetoothGattServerCallback() {
		@Override
		public void onServiceAdded(int status, BluetoothGattService service) {
			// The callback's service argument is not used; adding identifies the service, since
			// only one add is outstanding.
			BleGattService added = adding;
			adding = null;
			// A failed add is dropped without notice, and the queue moves on.
			if (added != null && status == BluetoothGatt.GATT_SUCCESS) {
				started.add(added);
				listener.onServiceStarted(added);
			}
			addNext();
		}

		/** In slave mode a remote client connecting to the server is the connection. */
		@Override
		public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
			// In master mode, server connection events are ignored entirely.
			if (mode != BleLibMode.BleLibModeSlave) {
				return;
			}
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				deviceHolder.setDevice(device);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				connectedUuid = null;
				deviceHolder.releaseDevice();
				// The loop runs over a copy, so a listener that changes started cannot break it.
				for (BleGattService service : new ArrayList<BleGattService>(started)) {
					listener.onConnectionClosed(service);
				}
			}
			reportConnection(newState);
		}

		@Override
		public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
			// The platform characteristic is matched to the local one by its service's Uuid, then
			// by its own.
			BleGattService service = service(characteristic);
			BleCharacteristic local = service == null ? null : service.getCharacteristic(characteristic.getUuid());
			UUID remote = new BleDevice(device).getUuid();
			if (local == null) {
				// An unknown characteristic gets AttributeNotFound and refused access gets
				// ReadNotPermitted, both without data.
				respond(device, requestId, AttErrorCode.AttErrorAttributeNotFound, offset, null);
			} else if (!listener.onAccessChecked(service, local, remote, offset)) {
				respond(device, requestId, AttErrorCode.AttErrorReadNotPermitted, offset, null);
			} else {
				// The listener hears of a read only after the response, and only on success.
				respond(device, requestId, AttErrorCode.AttErrorSuccess, offset, local.getReadDataFrom(offset));
				listener.onCharacteristicRead(service, local, remote, offset);
			}
		}

		/**
		 * A plain write is published to the read buffer at once; a long write when it is executed.
		 */
		@Override
		public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
			BleGattService service = service(characteristic);
			BleCharacteristic local = service == null ? null : service.getCharacteristic(characteristic.getUuid());
			UUID remote = new BleDevice(device).getUuid();
			AttErrorCode result = AttErrorCode.AttErrorSuccess;
			if (local == null) {
				result = AttErrorCode.AttErrorAttributeNotFound;
			} else if (!listener.onAccessChecked(service, local, remote, offset)) {
				result = AttErrorCode.AttErrorWriteNotPermitted;
			} else {
				// Plain and prepared writes both land first in the write buffer, at the given
				// offset.
				local.writeData(value, offset);
				if (preparedWrite) {
					// Keyed by characteristic, so several chunks to one characteristic collect in
					// its buffer and are published once.
					prepared.put(local, service);
				} else {
					local.swapBuffers();
				}
			}
			// The response echoes the received value and offset; a failure goes unanswered when no
			// response was asked for.
			if (responseNeeded) {
				respond(device, requestId, result, offset, value);
			}
			// Prepared writes are reported in onExecuteWrite instead.
			if (result == AttErrorCode.AttErrorSuccess && !preparedWrite) {
				listener.onCharacteristicWrite(service, local, remote, offset);
			}
		}

		@Override
		public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
			UUID remote = new BleDevice(device).getUuid();
			// Copied and cleared first, so chunks that arrive while the listener runs belong to
			// the next long write.
			Map<BleCharacteristic, BleGattService> written = new HashMap<BleCharacteristic, BleGattService>(prepared);
			prepared.clear();
			// Success is answered before any buffer changes, whether the write is executed or
			// cancelled.
			respond(device, requestId, AttErrorCode.AttErrorSuccess, 0, null);
			for (Map.Entry<BleCharacteristic, BleGattService> entry : written.entrySet()) {
				// On execute, each collected characteristic is published and reported with offset
				// 0, in no set order; on cancel, its write buffer is dropped.
				if (execute) {
					entry.getKey().swapBuffers();
					listener.onCharacteristicWrite(entry.getValue(), entry.getKey(), remote, 0);
				} else {
					entry.getKey().clearWriteBuffer();
				}
			}
		}
	};

	private BleGattService service(BluetoothGattCharacteristic characteristic) {
		// Matches by the parent service's Uuid; a characteristic with no parent service matches
		// none.
		BluetoothGattService parent = characteristic.getService();
		for (BleGattService service : services) {
			if (parent != null && service.getUuid().equals(parent.getUuid())) {
				return service;
			}
		}
		return null;
	}

	private void respond(BluetoothDevice device, int requestId, AttErrorCode code, int offset, byte[] value) {
		// Responses are dropped once the server is closed.
		if (server != null) {
			server.sendResponse(device, requestId, code.getCode(), offset, value);
		}
	}
}
