/*
 * Bundles the report screen's callbacks; supporting entries are opened by id, and allowChanges
 * defaults to true.
 */
package com.dalvano.app.feature.reports

data class DeepScanReportActions(
    val onBack: () -> Unit,
    val onReload: () -> Unit,
    val onRetry: () -> Unit,
    val onCancelRequest: () -> Unit,
    val onCancelConfirm: () -> Unit,
    val onCancelDismiss: () -> Unit,
    val onOpenSupportingEntry: (String) -> Unit,
    val allowChanges: Boolean = true,
)
