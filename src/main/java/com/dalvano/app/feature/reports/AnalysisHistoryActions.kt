package com.dalvano.app.feature.reports

/** All callbacks the screen can trigger. */
data class AnalysisHistoryActions(
    val onBack: () -> Unit,
    val onOpenReport: (String) -> Unit,
    val onRetry: (String) -> Unit,
    val onCancelRequest: (String) -> Unit,
    val onCancelConfirm: () -> Unit,
    val onCancelDismiss: () -> Unit,
    val onRetryLoad: () -> Unit,
    val allowChanges: Boolean = true,
)
