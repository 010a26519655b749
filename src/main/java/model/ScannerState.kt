package model

import dispatch.mode.Handler2

data class ScannerState(
    val viewType: Handler2 = Handler2.Immediate,
    val scanningMode: ScanningMode = ScanningMode.Single,
    val detectionMode: DetectionMode = DetectionMode.All,
    /** True from an API response until a matching barcode or the timeout. */
    val isLoading: Boolean = false,
)
