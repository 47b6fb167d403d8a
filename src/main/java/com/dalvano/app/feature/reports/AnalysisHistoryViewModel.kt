/*
 * Holds the analysis history screen's state and its one-off effects. reload() collects the report
 * summaries into Content rows and keeps any pending cancel confirmation and message across list
 * updates. Retry and cancel run as coroutines, and a failure in either only sets a message.
 * Opening a report goes out as an effect through a buffered channel.
 */
package com.dalvano.app.feature.reports

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalvano.app.core.analysis.deepscan.AnalysisReportSummary

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Saved reports as history rows, with the open, retry and cancel actions of each row. */
class AnalysisHistoryViewModel(
    private val reports: Flow<List<AnalysisReportSummary>>,
    private val retryReport: suspend (String) -> Unit,
    private val cancelReport: suspend (String) -> Unit,
) : ViewModel() {
    private val _uiState = MutableStateFlow<AnalysisHistoryUiState>(AnalysisHistoryUiState.Loading)
    val uiState: StateFlow<AnalysisHistoryUiState> = _uiState.asStateFlow()

    /**
     * receiveAsFlow hands each effect to a single collector. trySend drops an effect when the
     * buffer is full instead of waiting.
     */
    private val _effects = Channel<AnalysisHistoryEffect>(Channel.BUFFERED)
    val effects: Flow<AnalysisHistoryEffect> = _effects.receiveAsFlow()

    private var observation: Job? = null

    init {
        reload()
    }

    fun reload() {
        observation?.cancel()
        // Resetting to Loading also discards the old Content, so a confirmation or message pending
        // before the reload is lost.
        _uiState.value = AnalysisHistoryUiState.Loading
        observation = viewModelScope.launch {
            try {
                reports.collect { summaries ->
                    val rows = summaries.map { it.toHistoryRow() }
                    // A pending confirmation and message survive a refreshed list.
                    _uiState.update { current ->
                        (current as? AnalysisHistoryUiState.Content)?.copy(reports = rows)
                            ?: AnalysisHistoryUiState.Content(rows)
                    }
                }
            } catch (cause: CancellationException) {
                // Rethrown so that a cancellation by reload() or by clearing the ViewModel is not
                // shown as Error.
                throw cause
            } catch (cause: Exception) {
                // The collection has ended, so the list comes back only through another reload().
                _uiState.value = AnalysisHistoryUiState.Error
            }
        }
    }

    fun openReport(reportId: String) {
        _effects.trySend(AnalysisHistoryEffect.OpenReport(reportId))
    }

    fun retry(reportId: String) {
        run(AnalysisHistoryMessage.RETRY_FAILED) { retryReport(reportId) }
    }

    fun requestCancel(reportId: String) {
        // Takes effect only once the list is shown.
        updateContent { it.copy(cancelConfirmation = CancelReportConfirmation(reportId)) }
    }

    fun confirmCancel() {
        // The id is read before dismissCancel() clears it. With no pending confirmation, or
        // outside Content, nothing happens.
        val reportId = (_uiState.value as? AnalysisHistoryUiState.Content)?.cancelConfirmation?.reportId ?: return
        dismissCancel()
        run(AnalysisHistoryMessage.CANCEL_FAILED) { cancelReport(reportId) }
    }

    fun dismissCancel() {
        updateContent { it.copy(cancelConfirmation = null) }
    }

    private fun run(failure: AnalysisHistoryMessage, action: suspend () -> Unit) {
        // A new action clears the previous failure message first.
        updateContent { it.copy(message = null) }
        viewModelScope.launch {
            try {
                action()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                updateContent { it.copy(message = failure) }
            }
        }
    }

    private fun updateContent(change: (AnalysisHistoryUiState.Content) -> AnalysisHistoryUiState.Content) {
        // Does nothing outside Content, so actions during Loading or Error leave the state as it
        // is.
        _uiState.update { current -> if (current is AnalysisHistoryUiState.Content) change(current) else current }
    }
}

/**
 * Maps field for field, so a null completedAt or summary stays null in the row.
 */
internal fun AnalysisReportSummary.toHistoryRow(): AnalysisHistoryReportRow =
    AnalysisHistoryReportRow(
        id = id,
        reportType = reportType,
        status = status,
        createdAt = createdAt,
        completedAt = completedAt,
        summary = summary,
        attemptCount = attemptCount,
    )
