/*
 * Single-constant enum; LCPROJ is the only message kind it holds.
 */
package data;

/** Kind of an LC message. */
public enum MessageType {
    LCPROJ
}
