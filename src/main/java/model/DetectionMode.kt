/*
 * Each mode is a data object: a single instance with a readable toString, compared by identity and
 * held in ScannerState.
 */
package model

/**
 * What the scanner looks for: Standard means QR codes, Extended the other barcode formats, All
 * both, and None nothing (the view only captures pictures).
 */
sealed class DetectionMode {
    data object All : DetectionMode()

    data object Extended : DetectionMode()

    data object Standard : DetectionMode()

    data object None : DetectionMode()
}
