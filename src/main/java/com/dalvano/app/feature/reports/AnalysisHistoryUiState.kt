/*
 * Models the history screen as loading, failed, or a row list that may also carry a pending cancel
 * prompt and a message.
 */
package com.dalvano.app.feature.reports

sealed interface AnalysisHistoryUiState {
    data object Loading : AnalysisHistoryUiState
    data object Error : AnalysisHistoryUiState
    data class Content(
        val reports: List<AnalysisHistoryReportRow>,
        val cancelConfirmation: CancelReportConfirmation? = null,
        val message: AnalysisHistoryMessage? = null,
    ) : AnalysisHistoryUiState
}
