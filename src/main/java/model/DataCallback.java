/*
 * Two formats: plain data, or encrypted and MACed file keys.
 */
package model;

/** Format of key data exchanged with the reader. */
public enum DataCallback {
    PLAIN, ENCRYPTED_MACED_FILE_KEYS
}
