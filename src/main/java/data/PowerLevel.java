/*
 * Lower-case constants, so name() already gives the plugin's spelling.
 */
package data;

/** BLE output power levels, in the plugin's spelling. */
public enum PowerLevel {
    high, medium, low, ultralow
}
