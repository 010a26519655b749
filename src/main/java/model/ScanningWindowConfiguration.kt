package model

/**
 * The styles of the square view finder (QR codes) and of the rectangle one (other barcodes).
 */
data class ScanningWindowConfiguration(val squareViewStyle: WindowStyle, val rectangleViewStyle: WindowStyle)
