package com.dalvano.app.core.analysis.semantic

/** The model's reading of one entry, field for field as the response schema lists them. */
data class SemanticAnalysisContent(
    val semanticSimilarity: SemanticSimilarity,
    val matchSpecificity: Specificity,
    val triggerSpecificity: Specificity,
    val languageCommonnessClass: LanguageCommonnessClass,
    val baseRateClass: LanguageCommonnessClass,
    val themeBreadth: ThemeBreadth,
    val interpretationFlexibility: OrdinalLevel,
    val contextPredictability: OrdinalLevel,
    val exposureSources: List<ExposureSource>,
    val primingPotential: OrdinalLevel,
    val retrospectiveMatch: RetrospectiveMatch,
    val retrospectiveMatchConfidence: AnalysisConfidence,
    val retrospectiveMatchReason: String,
    val canonicalThemes: List<String>,
    val relatedConcepts: List<String>,
    val candidateExplanations: List<CandidateExplanation>,
    val reasonCodes: List<ReasonCode>,
    val evidenceSummary: String,
    val analysisConfidence: AnalysisConfidence,
    val conciseExplanation: String,
    val relatedEntries: List<RelatedEntry>,
) {
    data class CandidateExplanation(
        val category: ExplanationCategory,
        val relevance: Relevance,
        val confidence: AnalysisConfidence,
        val reasonCodes: List<ReasonCode>,
        val evidenceSummary: String,
    )

    data class RelatedEntry(
        val entryId: String,
        val relationship: RelatedEntryRelationship,
        val confidence: AnalysisConfidence,
        val reasonCodes: List<ReasonCode>,
    )
}
