/*
 * Holds the result of a semantic check and validates it when built; both scores must pass
 * requireNormalized.
 */
package com.dalvano.app.core.analysis.commonoccurrence

data class SemanticResponse(
    val semanticRelatedness: Double,
    val contextFit: Double,
    val ordinaryAssociation: Boolean,
    val explanation: String?
) {
    init {
        requireNormalized("Semantic relatedness", semanticRelatedness)
        requireNormalized("Semantic context fit", contextFit)
        // A null explanation skips these checks.
        explanation?.let {
            require(it.isNotBlank()) { "Semantic explanation must not be blank" }
            require(it.length <= 240) { "Semantic explanation is too long" }
        }
    }
}
