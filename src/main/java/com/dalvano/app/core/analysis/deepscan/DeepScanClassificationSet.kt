package com.dalvano.app.core.analysis.deepscan

/** Gemini's verdict on one local candidate. */
data class DeepScanCandidateClassification(
    val candidateId: String,
    val keep: Boolean,
)

/**
 * Gemini's classification of the local candidates, in the order the model ranked them. Candidates
 * it does not name are kept. Stored so a retry skips the classification call.
 */
data class DeepScanClassificationSet(
    val classifications: List<DeepScanCandidateClassification>,
) {
    fun keeps(candidateId: String): Boolean =
        classifications.firstOrNull { it.candidateId == candidateId }?.keep ?: true
}
