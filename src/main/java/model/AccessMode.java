/*
 * Passed to the SDK with each interface activation or deactivation.
 */
package model;

/** Which id an RF interface access is made with. */
public enum AccessMode {
    ProjectIdMode, MobileAppIdMode
}
