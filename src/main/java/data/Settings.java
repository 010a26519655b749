/*
 * Single-constant enum; ANDROID is the only value it can express.
 */
package data;

/** Operating system of the device, as told to the backend. */
public enum Settings {
    ANDROID
}
