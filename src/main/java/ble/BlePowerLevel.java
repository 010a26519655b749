/*
 * Maps the library's four power names to AdvertiseSettings transmit power constants, which
 * getLevel returns.
 */
package ble;

import android.bluetooth.le.AdvertiseSettings;

/*
 * Transmit power used while advertising in slave mode
 */
public enum BlePowerLevel {
    BleLibPowerLevelUltraLow(AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW),
    BleLibPowerLevelLow(AdvertiseSettings.ADVERTISE_TX_POWER_LOW),
    BleLibPowerLevelMedium(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM),
    BleLibPowerLevelHigh(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);

    /**
     * Set once in the constructor and never changed afterwards.
     */
    private int level;

    BlePowerLevel(int level) {
        this.level = level;
    }

    /**
     * @return the AdvertiseSettings TX power level
     */
    public int getLevel() {
        return this.level;
    }
}
