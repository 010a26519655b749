/*
 * Finished and Error are plain classes, so every instance is distinct and compares by identity.
 */
package model

/**
 * How a scan ended without a result: a wait for a barcode after an API response that timed out,
 * or a picture that could not be taken (Error).
 */
sealed class ScanResult {
    class Finished : ScanResult()

    class Error : ScanResult()
}
