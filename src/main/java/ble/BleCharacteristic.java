package ble;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;
import java.util.UUID;

/**
 * Holds one GATT characteristic with two equal-size buffers. Remote writes land in writeBuffer,
 * and swapBuffers publishes them as read data. Equality and hashing use only the characteristic
 * and service UUIDs.
 */
final class BleCharacteristic {

	static {BleLoader.load();}
	//Memory
	private byte[] 					readBuffer;
	private byte[] 					writeBuffer;
	private int 					writeLength;
	private int 					readLength;
	private int 					capacity;
	private UUID 					uuid;
	private UUID 					serviceUuid;
	private BluetoothGattCharacteristic gattCharacteristic;


	

	public final BluetoothGattCharacteristic getGattCharacteristic() {
		return gattCharacteristic;
	}

	/**
	 * Init a BluetoothChar space with a fixed length
	 * 
	 * @param capacity           Buffer size in bytes
	 * @param characteristicUuid Characteristic Uuid
	 * @param serviceUuid        Service Uuid
	 * @param access             Access policy
	 */
	public BleCharacteristic(int capacity, UUID characteristicUuid, UUID serviceUuid, BleAccess access) throws BleException {
		this.uuid = characteristicUuid;
		this.capacity = capacity;
		this.serviceUuid = serviceUuid;
		int permissions = 0x00;
		int properties = 0x00;
		//Restrict available space for Characteristics
		if (capacity > 250) {
			throw new BleException("Capacity higher than 250 byte");
		}
		//Buffers
		readBuffer = new byte[capacity];
		writeBuffer = new byte[capacity];
		readLength = 0;
		writeLength = 0;
		//Make sure access is provided
		if (access == BleAccess.BleAccessNotSet) {
			throw new BleException("Error during BluetoothCharacteristic init, set Access condition.");
		}
		//Create Gatt Characteristic with access policy
		switch (access) {
		case BleAccessReadOnly:
			properties = BluetoothGattCharacteristic.PROPERTY_READ;
			permissions = BluetoothGattCharacteristic.PERMISSION_READ;
			break;
		case BleAccessWriteOnly:
			properties = BluetoothGattCharacteristic.PROPERTY_WRITE;
			permissions = BluetoothGattCharacteristic.PERMISSION_WRITE;
			break;
		case BleAccessReadWrite:
			properties = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
			permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
			break;
		default:
			throw new BleException("Error during BluetoothCharacteristic init");
		}
		//Init gatt characteristics
		try {
			gattCharacteristic = new BluetoothGattCharacteristic(uuid, properties, permissions);
		} catch (Exception e) {
			throw new BleException("Error during BluetoothCharacteristic init", e);
		}
	}

	/**
	 * Reset any memory content to zero
	 */
	public void reset() {
		// Only the used prefix of each buffer is zeroed, and then both lengths drop to 0.
		Arrays.fill(writeBuffer, 0, writeLength, (byte) 0);
		writeLength = 0;
		Arrays.fill(readBuffer, 0, readLength, (byte) 0);
		readLength = 0;
	}

	/**
	 * Insert data at a specific offset
	 * 
	 * @param data     Insert data to write
	 * @param position offset
	 */
	public void writeData(byte[] data, int position) {
		// A negative offset or one past capacity is ignored silently. An offset equal to capacity
		// copies nothing. Null data throws NullPointerException at data.length.
		if (position < 0 || position > capacity) {
			return;
		}
		// Data that does not fit is truncated. For example, capacity 20, position 15 and 10 bytes
		// of data copy 5 bytes.
		int count = Math.min(data.length, capacity - position);
		System.arraycopy(data, 0, writeBuffer, position, count);
		// writeLength is a high-water mark: writing at a lower offset never shrinks it. In the
		// example above it becomes 20.
		writeLength = Math.max(writeLength, position + count);
	}

	/**
	 * @return read (non write) buffer data
	 */
	public byte[] getReadData() {
		// Returns a copy, so changes by the caller never reach the buffer.
		return Arrays.copyOfRange(readBuffer, 0, readLength);
	}

	/**
	 * @return read (non write) buffer data
	 */
	public byte[] getReadDataFrom(int position) {
		// A position equal to readLength yields an empty array. A negative position makes
		// copyOfRange throw.
		if (position > readLength) {
			return new byte[0];
		}
		return Arrays.copyOfRange(readBuffer, position, readLength);
	}

	/**
	 * @return CHaracteristic UUID
	 */
	public final UUID getUuid() {
		// Read from the platform characteristic, not from the uuid field.
		return gattCharacteristic.getUuid();
	}

	/**
	 * clear write buffer
	 */
	public void clearWriteBuffer() {
		Arrays.fill(writeBuffer, 0, writeLength, (byte) 0);
		writeLength = 0;
	}

	/**
	 * @return Amount of read data
	 */
	public int getReadLength() {
		return this.readLength;
	}

	public int getCapacity() {
		return capacity;
	}

	/**
	 * Swap buffers,so write becomes read buffer.
	 */
	public void swapBuffers() {
		// The written bytes become the read data. The old read array is reused as the write
		// buffer, and clearWriteBuffer leaves writeLength at 0.
		readLength = writeLength;
		byte[] tmp = readBuffer;
		readBuffer = writeBuffer;
		writeBuffer = tmp;
		clearWriteBuffer();
	}

	@Override
	public String toString() {
		return "Bluetooth Characteristic with UUID " + this.gattCharacteristic.getUuid() + " and "
				+ this.capacity + " Bytes";
	}

	@Override
	public int hashCode() {
		// hash = (uuidHash + 181) * 181 + serviceHash, with a null UUID counting as 0.
		final int PRIME_NUMBER = 181;
		int hashCode = 0;
		hashCode += uuid != null ? uuid.hashCode() : 0;
		hashCode += PRIME_NUMBER;
		hashCode *= PRIME_NUMBER;
		hashCode += serviceUuid != null ? serviceUuid.hashCode() : 0;
		return hashCode;
	}

	@Override
	public boolean equals(Object object) {
		boolean equals = false;
		// Null or any other type gives false. Otherwise both UUIDs must match, the same fields
		// hashCode uses.
		if (!(object instanceof BleCharacteristic)) {
			equals = false;
		} else {
			equals = true;
		}
		if (equals) {
			if (object == this) {
				return true;
			} else {
				BleCharacteristic other = (BleCharacteristic) object;
				// Check uuids
				if (!other.uuid.equals(uuid)) {
					return false;
				}
				if (!other.serviceUuid.equals(serviceUuid)) {
					return false;
				}
			}
		}
		return (equals);
	}

}
