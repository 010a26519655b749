/*
 * Stored by name with each file, so renaming a constant breaks reading stored files.
 */
package model;

/** How a file is offered over the RF interfaces. */
public enum CardModeType {
    STANDARD, EXPRESS
}
