/*
 * Keys InterfaceManager's active map; BLE follows the primary support flag, HCE the secondary one.
 */
package model;

/** The RF interface an operation runs on. */
public enum OperationCallback {
    BLE, HCE
}
