package model

/**
 * How a scan that waited for a barcode after an API response ended without one.
 */
sealed class ScanResult {
    class Finished : ScanResult()

    class Error : ScanResult()
}
