package com.dalvano.app.core.analysis.commonoccurrence

import java.time.Instant

/** storageKey is persisted (classification_key): never change one. */
enum class CommonOccurrenceClassification(val storageKey: String) {
    VERY_HIGH("very_high"),
    HIGH("high"),
    MODERATE("moderate"),
    LIMITED("limited"),
    INSUFFICIENT_CONTEXT("insufficient_context"),
}

/** One per component over its threshold; storageKey is persisted in factor_keys. */
enum class CommonOccurrenceFactor(val storageKey: String) {
    COMMON_WORD("common_word"),
    FREQUENT_OPPORTUNITY("frequent_opportunity"),
    STRONG_NATURAL_ASSOCIATION("strong_natural_association"),
    FAMILIAR_WITNESS("familiar_witness"),
}

/** How much a coincidence says beyond everyday chance: the reverse of its commonness. */
enum class CommonOccurrenceInformationValue(val storageKey: String) {
    HIGH("high"),
    MODERATE("moderate"),
    LOW("low"),
    UNKNOWN("unknown"),
}

/** The common-occurrence analysis of one entry, as stored in common_occurrence_analyses. */
data class CommonOccurrenceResult(
    val entryId: String,
    /** 0..100, null with too little context. */
    val commonOccurrenceScore: Int?,
    val wordCommonness: ComponentScore,
    val opportunity: ComponentScore,
    val semanticDependence: ComponentScore,
    val sourceExposure: ComponentScore,
    val analysisConfidence: Double,
    val classification: CommonOccurrenceClassification,
    val informationValue: CommonOccurrenceInformationValue,
    val explanation: String,
    val factors: List<CommonOccurrenceFactor>,
    val analyzerVersion: Int,
    val datasetVersion: String,
    val modelVersion: String?,
    val usedSemanticModel: Boolean,
    val fingerprint: String,
    val sourceHistoryVersion: String,
    val analyzedAt: Instant,
) {
    /** Components with a value, 0..4. */
    val availableComponentCount: Int
        get() = listOf(wordCommonness, opportunity, semanticDependence, sourceExposure).count { it.value != null }
}

sealed interface EntryCommonOccurrenceState {
    data object Loading : EntryCommonOccurrenceState
    data object Unavailable : EntryCommonOccurrenceState
    data object Error : EntryCommonOccurrenceState
    data class Content(val result: CommonOccurrenceResult) : EntryCommonOccurrenceState
}

/** Everyday explanations among the recent analysed entries. */
data class EverydayExposureSummary(
    /** Share of analysed entries classified VERY_HIGH or HIGH, 0..100. */
    val percentage: Int,
    val analyzedCount: Int,
    val recentEntryCount: Int,
    val commonWordCount: Int,
    val highOpportunityCount: Int,
    val strongSemanticRelationshipCount: Int,
    val familiarWitnessCount: Int,
)

/**
 * Weight of each entry in pattern support: 1.0 without an analysis, lower for entries that
 * everyday circumstances explain, so weighted support never exceeds the raw count.
 */
class CommonOccurrenceCandidateWeights(private val weights: Map<String, Double>) {
    fun effectiveSupport(supportingEntryIds: List<String>): Double =
        supportingEntryIds.sumOf { weights[it] ?: 1.0 }

    companion object {
        fun neutral(): CommonOccurrenceCandidateWeights = CommonOccurrenceCandidateWeights(emptyMap())
    }
}
