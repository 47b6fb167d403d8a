/*
 * Screen state for the Analysis lab: Loading, Error, or Content. Content holds entry and scan
 * counts, an optional price, the deep-scan button state, and an optional message and dialog.
 * AnalysisLabActions bundles the screen's callbacks, and AnalysisLabMessage lists the outcomes the
 * screen can report.
 */
package com.dalvano.app.feature.analysislab

import com.dalvano.app.feature.analysis.DeepScanActionState
import com.dalvano.app.feature.analysis.DeepScanDialog

/** State of the Analysis lab screen, which stays unreachable while paid analysis is off. */
sealed interface AnalysisLabUiState {
    data object Loading : AnalysisLabUiState
    data object Error : AnalysisLabUiState

    data class Content(
        val entryCount: Int,
        val availableScanCount: Int,
        val formattedPrice: String?,
        val action: DeepScanActionState,
        val message: AnalysisLabMessage?,
        val dialog: DeepScanDialog?,
    ) : AnalysisLabUiState
}

data class AnalysisLabActions(
    val onBack: () -> Unit,
    val onRetry: () -> Unit,
    val onDeepScanAction: () -> Unit,
    val onMessageDismiss: () -> Unit,
    val onDialogConfirm: () -> Unit,
    val onDialogDismiss: () -> Unit,
)

enum class AnalysisLabMessage {
    PURCHASE_CANCELLED,
    PURCHASE_UNAVAILABLE,
    PURCHASE_FAILED,
    RECONCILING_ALREADY_OWNED,
    NEEDS_ENTRIES,
    NO_ENTITLEMENT,
    START_FAILED,
    RETRY_FAILED,
}
