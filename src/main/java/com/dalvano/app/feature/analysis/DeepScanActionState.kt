package com.dalvano.app.feature.analysis

/** What the deep-scan button offers. */
sealed interface DeepScanActionState {
    data class NeedsEntries(val remaining: Int, val availableCount: Int) : DeepScanActionState
    data class Buy(val formattedPrice: String) : DeepScanActionState
    data class Available(val count: Int) : DeepScanActionState
    data object Pending : DeepScanActionState
    data object Finalizing : DeepScanActionState
    data class Running(val reportId: String) : DeepScanActionState
    data class Retryable(val reportId: String) : DeepScanActionState
    data class Complete(val reportId: String, val title: String, val summary: String) : DeepScanActionState

    /** [reason] is kept for callers that name one; nothing reads it. */
    data class Unavailable(val reason: String?) : DeepScanActionState
}
