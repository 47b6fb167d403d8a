/*
 * Holds the state of one deep scan report screen. reload() combines the report with the set of
 * stored entry ids and turns each emission into a presentation. A missing report sets isNotFound,
 * a failing report flow sets hasError, and a failing id flow only marks the supporting entries
 * Unknown. Retry, cancel and opening an entry go through run(), which maps any failure to a
 * message; an opened entry is delivered as an effect.
 */
package com.dalvano.app.feature.reports

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.dalvano.app.core.analysis.deepscan.AnalysisReport
import com.dalvano.app.core.analysis.deepscan.ReportStatus
import com.dalvano.app.core.model.SynchronicityEntry

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * One report with the availability of its supporting entries. When the entry ids cannot be read,
 * the report still shows and each supporting entry is Unknown.
 */
class DeepScanReportViewModel(
    private val reportId: String,
    private val report: Flow<AnalysisReport?>,
    private val entryIds: Flow<Set<String>>,
    private val getEntry: suspend (String) -> SynchronicityEntry?,
    private val retryReport: suspend (String) -> Unit,
    private val cancelReport: suspend (String) -> Unit,
) : ViewModel() {
    private val _uiState = MutableStateFlow(DeepScanReportUiState())
    val uiState: StateFlow<DeepScanReportUiState> = _uiState.asStateFlow()

    private val _effects = Channel<DeepScanReportEffect>(Channel.BUFFERED)
    val effects: Flow<DeepScanReportEffect> = _effects.receiveAsFlow()

    private var observation: Job? = null

    init {
        reload()
    }

    fun reload() {
        observation?.cancel()
        // Only the flags change, so a report already shown stays in the state while reloading.
        _uiState.update { it.copy(isLoading = true, hasError = false) }
        observation = viewModelScope.launch {
            try {
                // Widened to nullable so the catch below can emit null for a failed id lookup.
                val ids: Flow<Set<String>?> = entryIds
                // A null report gives a null presentation, which the update below turns into
                // isNotFound with no report.
                combine(report, ids.catch { emit(null) }) { report, present -> report?.toPresentation(present) }.collect { presentation ->
                    _uiState.update {
                        it.copy(isLoading = false, hasError = false, isNotFound = presentation == null, report = presentation)
                    }
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // hasError is set without clearing report, so the last presentation is kept.
                _uiState.update { it.copy(isLoading = false, hasError = true) }
            }
        }
    }

    fun retry() {
        run(DeepScanReportMessage.RETRY_FAILED) { retryReport(reportId) }
    }

    fun requestCancel() {
        _uiState.update { it.copy(showCancelConfirmation = true) }
    }

    fun confirmCancel() {
        // The dialog closes before the cancel runs; a failure of the cancel shows as
        // CANCEL_FAILED.
        dismissCancel()
        run(DeepScanReportMessage.CANCEL_FAILED) { cancelReport(reportId) }
    }

    fun dismissCancel() {
        _uiState.update { it.copy(showCancelConfirmation = false) }
    }

    fun openSupportingEntry(entryId: String) {
        run(DeepScanReportMessage.ENTRY_UNAVAILABLE) {
            // A null entry makes checkNotNull throw IllegalStateException, which run() turns into
            // ENTRY_UNAVAILABLE. A getEntry that throws gives the same message.
            checkNotNull(getEntry(entryId))
            // send suspends while the buffer is full rather than dropping the effect.
            _effects.send(DeepScanReportEffect.OpenEntry(entryId))
        }
    }

    private fun run(failure: DeepScanReportMessage, action: suspend () -> Unit) {
        _uiState.update { it.copy(message = null) }
        viewModelScope.launch {
            try {
                action()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                _uiState.update { it.copy(message = failure) }
            }
        }
    }
}

/** Supporting entries in finding order, each once; null ids mean the availability check failed. */
private fun AnalysisReport.toPresentation(presentIds: Set<String>?): DeepScanReportPresentation =
    DeepScanReportPresentation(
        status = status,
        attemptCount = attemptCount,
        failure = failure,
        content = structuredContent,
        supportingEntries = structuredContent?.findings.orEmpty().flatMap { it.supportingEntryIds }.distinct().map { id ->
            when {
                // Ids are gathered across the findings in order, with duplicates kept once:
                // findings with [a, b] and [b, c] give a, b, c. Each id is then checked against
                // the present ids.
                presentIds == null -> SupportingEntryState.Unknown(id)
                id in presentIds -> SupportingEntryState.Available(id)
                else -> SupportingEntryState.Unavailable(id)
            }
        },
        isSupportingEntryAvailabilityUnknown = presentIds == null,
        analysisStart = analysisStart,
        analysisEnd = analysisEnd,
        inputEntryCount = inputEntryCount,
        modelStatus = when {
            // CANCELLED is tested first, so a cancelled report is NOT_APPLICABLE, not PENDING. A
            // COMPLETE report is GEMINI_ASSISTED only when modelIdentifier is set.
            status == ReportStatus.CANCELLED -> ReportModelStatus.NOT_APPLICABLE
            status != ReportStatus.COMPLETE -> ReportModelStatus.PENDING
            modelIdentifier != null -> ReportModelStatus.GEMINI_ASSISTED
            else -> ReportModelStatus.LOCAL_ONLY
        },
    )

internal class DeepScanReportViewModelFactory(
    private val reportId: String,
    private val report: Flow<AnalysisReport?>,
    private val entryIds: Flow<Set<String>>,
    private val getEntry: suspend (String) -> SynchronicityEntry?,
    private val retryReport: suspend (String) -> Unit,
    private val cancelReport: suspend (String) -> Unit,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Rejects other classes before the unchecked cast.
        require(modelClass.isAssignableFrom(DeepScanReportViewModel::class.java))
        return DeepScanReportViewModel(reportId, report, entryIds, getEntry, retryReport, cancelReport) as T
    }
}
