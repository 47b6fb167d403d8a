/*
 * Bundles a component score with its strongest rule, relationship association, context fit,
 * activity opportunities and matched terms. Construction fails if association or context fit fails
 * requireNormalized.
 */
package com.dalvano.app.core.analysis.commonoccurrence

data class SemanticDependenceResult(
    val component: ComponentScore,
    val strongestRule: SemanticRuleKind?,
    val relationshipAssociation: Double,
    val contextFit: Double,
    val activityOpportunities: Set<ActivityOpportunity>,
    val matchedTerms: List<SemanticTermMatch> = emptyList(),
) {
    init {
        requireNormalized("Relationship association", relationshipAssociation)
        requireNormalized("Context fit", contextFit)
    }
}
