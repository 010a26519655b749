/*
 * Wraps a BluetoothGattService built at construction from the given characteristics.
 * BleConnectionHandler hands getGattService to the GATT server and finds local characteristics
 * through getCharacteristic.
 */
package ble;

import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A primary GATT service made of BleCharacteristics, optionally including a secondary service.
 */
final class BleGattService {

	static {BleLoader.load();}

	private final BluetoothGattService gattService;
	private final List<BleCharacteristic> characteristics;

	/**
	 * @param serviceUuid          Service Uuid
	 * @param characteristics      Characteristics of the service
	 * @param secondaryServiceUuid Uuid of an included secondary service, or null
	 */
	public BleGattService(UUID serviceUuid, ArrayList<BleCharacteristic> characteristics, UUID secondaryServiceUuid) throws BleSetupException, BleConfigException {
		if (serviceUuid == null || characteristics == null) {
			throw new BleConfigException("Service Uuid and characteristics must not be null");
		}
		// A copy, so later changes to the caller's list do not reach the service;
		// getCharacteristics returns this copy itself, not another one.
		this.characteristics = new ArrayList<BleCharacteristic>(characteristics);
		this.gattService = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (BleCharacteristic characteristic : this.characteristics) {
			// The first characteristic the platform refuses aborts construction with
			// BleSetupException.
			if (!gattService.addCharacteristic(characteristic.getGattCharacteristic())) {
				throw new BleSetupException("Could not add " + characteristic);
			}
		}
		// The included secondary service is created empty; only its Uuid is carried.
		if (secondaryServiceUuid != null
				&& !gattService.addService(new BluetoothGattService(secondaryServiceUuid, BluetoothGattService.SERVICE_TYPE_SECONDARY))) {
			throw new BleSetupException("Could not include service " + secondaryServiceUuid);
		}
	}

	public BluetoothGattService getGattService() {
		return gattService;
	}

	public UUID getUuid() {
		return gattService.getUuid();
	}

	public List<BleCharacteristic> getCharacteristics() {
		return characteristics;
	}

	/**
	 * @return the characteristic with this Uuid, or null
	 */
	public BleCharacteristic getCharacteristic(UUID uuid) {
		// A linear search in construction order, so with duplicate Uuids the first wins; a null
		// uuid matches nothing and returns null.
		for (BleCharacteristic characteristic : characteristics) {
			if (characteristic.getUuid().equals(uuid)) {
				return characteristic;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "Bluetooth Service with UUID " + getUuid() + " and " + characteristics.size() + " Characteristics";
	}
}
