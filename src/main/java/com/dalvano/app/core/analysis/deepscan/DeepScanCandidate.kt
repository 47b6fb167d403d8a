package com.dalvano.app.core.analysis.deepscan

/**
 * A locally found regularity offered to Gemini. label is the shared value (a person, a place, a
 * word, a week); evidence holds the texts of a few supporting entries.
 */
data class DeepScanCandidate(
    val candidateId: String,
    val kind: DeepScanFindingKind,
    val label: String,
    val metrics: DeepScanFindingMetrics,
    val supportingEntryIds: List<String>,
    val evidence: List<String>,
)

/** The candidates of one entry set and the report input they fingerprint. */
data class DeepScanCandidateSet(
    val input: DeepScanReportInput,
    val candidates: List<DeepScanCandidate>,
)
