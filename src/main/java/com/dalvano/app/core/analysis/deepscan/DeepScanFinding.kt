/*
 * Holds one finding of a finished report. Its wording comes from Gemini's narrative or local text,
 * and DeepScanReportAssembler copies its metrics and supporting entry ids unchanged from the
 * candidate.
 */
package com.dalvano.app.core.analysis.deepscan

import com.dalvano.app.core.analysis.semantic.Expectedness

/** Locally computed figures of one finding; Gemini never writes these. */
data class DeepScanFindingMetrics(
    val observedCount: Int,
    val sampleSize: Int,
    val supportingEntryCount: Int,
    val percentage: Double?,
    val expectedCount: Double?,
    val lift: Double?,
    val effectSize: Double?,
    /** 0–100. */
    val connectionStrength: Int,
    val recurrenceSpanDays: Int?,
    val firstOccurrenceEpochMs: Long?,
    val lastOccurrenceEpochMs: Long?,
    val expectedness: Expectedness,
)

/**
 * candidateId links the finding to its candidate and to the report's topDiscoveryCandidateId.
 */
data class DeepScanFinding(
    val candidateId: String,
    val kind: DeepScanFindingKind,
    val title: String,
    val explanation: String,
    /** Blank when there is none. */
    val alternativeExplanation: String,
    val limitations: List<String>,
    val metrics: DeepScanFindingMetrics,
    val supportingEntryIds: List<String>,
)
