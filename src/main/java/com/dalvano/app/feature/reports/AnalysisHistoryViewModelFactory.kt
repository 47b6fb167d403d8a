/*
 * Builds the history view model from a stream of report summaries and two suspend callbacks that
 * each take a report id, one to retry and one to cancel.
 */
package com.dalvano.app.feature.reports

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.dalvano.app.core.analysis.deepscan.AnalysisReportSummary

import kotlinx.coroutines.flow.Flow

internal class AnalysisHistoryViewModelFactory(
    private val reports: Flow<List<AnalysisReportSummary>>,
    private val retryReport: suspend (String) -> Unit,
    private val cancelReport: suspend (String) -> Unit,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Throws IllegalArgumentException unless AnalysisHistoryViewModel is assignable to the
        // requested class, which keeps the unchecked cast below valid.
        require(modelClass.isAssignableFrom(AnalysisHistoryViewModel::class.java))
        return AnalysisHistoryViewModel(
            reports = reports,
            retryReport = retryReport,
            cancelReport = cancelReport,
        ) as T
    }
}
