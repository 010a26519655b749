/*
 * Immutable scanner settings whose defaults are an immediate view, single scanning, all detection
 * and not loading; change them with copy.
 */
package model

import dispatch.mode.ViewType

data class ScannerState(
    val viewType: ViewType = ViewType.Immediate,
    val scanningMode: ScanningMode = ScanningMode.Single,
    val detectionMode: DetectionMode = DetectionMode.All,
    /** True from an API response until a matching barcode or the timeout. */
    val isLoading: Boolean = false,
)
