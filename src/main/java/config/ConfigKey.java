/*
 * Fixed set of four keys; a new configuration value needs a new constant here.
 */
package config;

/** Keys of the configuration values the SDK sets in the plugin. */
public enum ConfigKey {
    POWER_LEVEL, RSSI, SDK_VERSION, DEVICE_ID
}
