/*
 * InterfaceManager treats ACTIVATED as active and every other value as inactive.
 */
package model;

/** State of an RF interface's hardware as the plugin reports it. */
public enum HardwareStatus {
    NOT_SUPPORTED, NOT_HW_ENABLED, HW_ENABLED, ACTIVATED, DEACTIVATED
}
