/*
 * Its two constants sit beside DetectionMode in ScannerState.
 */
package model

/**
 * Single delivers every matching barcode; Continuous delivers only the first one after each API
 * response.
 */
enum class ScanningMode {
    Single,
    Continuous,
}
