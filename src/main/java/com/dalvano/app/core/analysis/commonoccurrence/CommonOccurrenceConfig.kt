package com.dalvano.app.core.analysis.commonoccurrence

import java.time.Duration

/**
 * Settings of the common-occurrence analysis. Scores and thresholds lie in [0, 1] unless noted.
 * Raising [analyzerVersion] or changing [datasetVersion] makes every stored analysis stale.
 */
data class CommonOccurrenceConfig(
    val analyzerVersion: Int = 1,
    val datasetVersion: String = "english_word_frequencies_100k-1",
    val internetSourceOpportunity: Double = 0.7,
    val broadcastSourceOpportunity: Double = 0.5,
    val musicSourceOpportunity: Double = 0.5,
    val physicalWorldSourceOpportunity: Double = 0.6,
    val conversationSourceOpportunity: Double = 0.5,
    val bookSourceOpportunity: Double = 0.3,
    val thoughtSourceOpportunity: Double = 0.6,
    val dreamSourceOpportunity: Double = 0.4,
    val continuousActivityOpportunity: Double = 0.9,
    val frequentActivityOpportunity: Double = 0.7,
    val repeatedEnvironmentOpportunity: Double = 0.6,
    val inflectionalIdentityScore: Double = 0.95,
    val synonymScore: Double = 0.9,
    val sharedEnvironmentalPhenomenonScore: Double = 0.8,
    val directPhysicalRelationshipScore: Double = 0.85,
    val causeEffectOrActivityObjectScore: Double = 0.8,
    val objectEnvironmentScore: Double = 0.7,
    val locationTopicScore: Double = 0.75,
    /** At least 1. */
    val minimumSourceHistoryEntries: Int = 5,
    /** Above 0: a witness in this share of prior entries scores 1. */
    val sourceExposureSaturationShare: Double = 0.25,
    /** At most 240, the length a semantic response may have. */
    val maximumExplanationLength: Int = 240,
    val wordCommonnessWeight: Double = 0.2,
    val opportunityWeight: Double = 0.3,
    val semanticDependenceWeight: Double = 0.35,
    val sourceExposureWeight: Double = 0.15,
    /** Score (0..100) thresholds of the classifications. */
    val veryHighScore: Int = 75,
    val highScore: Int = 55,
    val moderateScore: Int = 35,
    val commonWordThreshold: Double = 0.3,
    val frequentOpportunityThreshold: Double = 0.6,
    val strongAssociationThreshold: Double = 0.6,
    val familiarWitnessThreshold: Double = 0.5,
    /** Fewer available components give INSUFFICIENT_CONTEXT. */
    val minimumAvailableComponents: Int = 2,
    val everydayExposureWindow: Duration = Duration.ofDays(30),
    val everydayExposureMinimumAnalyzed: Int = 3,
    /** Lowest weight an everyday-explained entry keeps in pattern support. */
    val minimumCandidateWeight: Double = 0.25,
    val semanticModelFallbackBehavior: SemanticModelFallbackBehavior = SemanticModelFallbackBehavior.DETERMINISTIC_ONLY,
) {
    init {
        require(minimumSourceHistoryEntries >= 1)
        require(sourceExposureSaturationShare > 0.0)
        require(maximumExplanationLength in 1..240)
        require(veryHighScore >= highScore && highScore >= moderateScore)
        requireNormalized("Minimum candidate weight", minimumCandidateWeight)
    }

    companion object {
        val production = CommonOccurrenceConfig()
    }
}
