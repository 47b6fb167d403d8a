package com.dalvano.app.core.analysis.deepscan

/** The body of a COMPLETE report, stored as structured_content_json. */
data class DeepScanReportContent(
    val title: String,
    val summary: String,
    val findings: List<DeepScanFinding>,
    val topDiscoveryCandidateId: String?,
    val overallLimitations: List<String>,
)
