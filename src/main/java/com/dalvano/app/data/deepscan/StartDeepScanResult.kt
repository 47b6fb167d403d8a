package com.dalvano.app.data.deepscan

/** The answer to a request for a new Deep Scan. */
sealed interface StartDeepScanResult {
    data class Started(val reportId: String) : StartDeepScanResult

    data class NeedsEntries(val remaining: Int) : StartDeepScanResult

    data class AlreadyRunning(val reportId: String) : StartDeepScanResult

    /** No purchased scan is left to reserve. */
    data object NoEntitlement : StartDeepScanResult
}
