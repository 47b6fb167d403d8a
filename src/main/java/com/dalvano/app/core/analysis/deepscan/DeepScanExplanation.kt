package com.dalvano.app.core.analysis.deepscan

/** Gemini's wording for one candidate. */
data class DeepScanFindingText(
    val candidateId: String,
    val title: String,
    val explanation: String,
    val alternativeExplanation: String,
    val limitations: List<String>,
)

/** Gemini's narrative for a report; every figure in it still comes from the candidates. */
data class DeepScanExplanation(
    val title: String,
    val summary: String,
    val findings: List<DeepScanFindingText>,
    val overallLimitations: List<String>,
)
