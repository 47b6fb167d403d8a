package com.dalvano.app.feature.reports

import com.dalvano.app.core.analysis.deepscan.DeepScanFailure
import com.dalvano.app.core.analysis.deepscan.DeepScanReportContent
import com.dalvano.app.core.analysis.deepscan.ReportStatus

import java.time.Instant

data class DeepScanReportUiState(
    val isLoading: Boolean = true,
    val hasError: Boolean = false,
    val isNotFound: Boolean = false,
    val report: DeepScanReportPresentation? = null,
    val showCancelConfirmation: Boolean = false,
    val message: DeepScanReportMessage? = null,
)

/** content is non-null whenever status is COMPLETE. */
data class DeepScanReportPresentation(
    val status: ReportStatus,
    val attemptCount: Int,
    val failure: DeepScanFailure?,
    val content: DeepScanReportContent?,
    val supportingEntries: List<SupportingEntryState>,
    val isSupportingEntryAvailabilityUnknown: Boolean,
    val analysisStart: Instant,
    val analysisEnd: Instant,
    val inputEntryCount: Int,
    val modelStatus: ReportModelStatus,
)

/** PENDING until the report ends; a complete report names Gemini when a model was recorded. */
enum class ReportModelStatus {
    PENDING,
    LOCAL_ONLY,
    GEMINI_ASSISTED,
    NOT_APPLICABLE,
}

/** A supporting entry of the report: still stored, deleted, or unknown when the check failed. */
sealed interface SupportingEntryState {
    val entryId: String

    data class Available(override val entryId: String) : SupportingEntryState
    data class Unavailable(override val entryId: String) : SupportingEntryState
    data class Unknown(override val entryId: String) : SupportingEntryState
}

enum class DeepScanReportMessage {
    RETRY_FAILED,
    CANCEL_FAILED,
    ENTRY_UNAVAILABLE,
}
