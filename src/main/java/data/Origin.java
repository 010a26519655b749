/*
 * Single-constant enum; HOST is the only origin it can express.
 */
package data;

/** Where an LC message was made. */
public enum Origin {
    HOST
}
