/*
 * Single-constant enum; UNKNOWN is the only category it can express.
 */
package common;

/** Security category of the device. */
public enum ConfigInfo {
    UNKNOWN
}
