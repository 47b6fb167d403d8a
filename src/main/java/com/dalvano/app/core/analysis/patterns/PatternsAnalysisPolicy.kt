/*
 * Holds every threshold the pattern analysis reads; its defaults form the production policy. The
 * init block rejects inconsistent values at construction, so every instance has ascending
 * capability minimums and ordered ratio and probability thresholds. capabilityFor maps an entry
 * count to the highest capability whose minimum it reaches. nextCapabilityEntryCount gives the
 * minimum of the following capability, and PatternsSnapshot chains the two.
 */
package com.dalvano.app.core.analysis.patterns

import java.time.Duration

/**
 * Thresholds of the local patterns analysis. Entry-count minimums are ascending, so each
 * capability needs at least as many entries as the one before it.
 */
data class PatternsAnalysisPolicy(
    /** Part of every permutation seed: changing it reseeds all permutation runs. */
    val policyVersion: Int = 1,
    val descriptiveMinimumEntries: Int = 3,
    val preliminaryMinimumEntries: Int = 10,
    val relationshipsMinimumEntries: Int = 20,
    val robustMinimumEntries: Int = 40,
    val associationMinimumOccurrences: Int = 3,
    val supportedMinimumOccurrences: Int = 4,
    val permutationMinimumEntries: Int = 20,
    val supportedScoreThreshold: Double = 0.5,
    val supportedAdjustedProbabilityThreshold: Double = 0.05,
    val highlyConsistentAdjustedProbabilityThreshold: Double = 0.01,
    val highlyConsistentRobustnessThreshold: Double = 0.8,
    val routinePermutationCount: Int = 999,
    val confirmationPermutationCount: Int = 4_999,
    val topConfirmationLimit: Int = 10,
    val attentionMinimumBeforeOccurrences: Int = 2,
    val attentionMinimumAfterOccurrences: Int = 2,
    val attentionMinimumMatchedWindow: Duration = Duration.ofDays(14),
    val attentionNoChangeLowerRatio: Double = 0.8,
    val attentionModestIncreaseRatio: Double = 1.25,
    val attentionSubstantialIncreaseRatio: Double = 2.0,
) {
    /**
     * require throws IllegalArgumentException at construction. For example, preliminary 30 with
     * relationships 20 fails.
     */
    init {
        // The range check also forces descriptiveMinimumEntries to be at least 1.
        require(
            descriptiveMinimumEntries in 1..preliminaryMinimumEntries &&
                preliminaryMinimumEntries <= relationshipsMinimumEntries &&
                relationshipsMinimumEntries <= robustMinimumEntries
        ) { "Capability minimums must be positive and ascending" }
        require(associationMinimumOccurrences >= 1 && supportedMinimumOccurrences >= 1)
        require(routinePermutationCount > 0 && confirmationPermutationCount > 0)
        require(!attentionMinimumMatchedWindow.isZero && !attentionMinimumMatchedWindow.isNegative)
        require(attentionNoChangeLowerRatio < attentionModestIncreaseRatio)
        require(attentionModestIncreaseRatio < attentionSubstantialIncreaseRatio)
        // Keeps the probability bar for the strongest stages no looser than the Supported bar.
        require(highlyConsistentAdjustedProbabilityThreshold <= supportedAdjustedProbabilityThreshold)
    }

    /**
     * Checked top down, so the first minimum reached wins. With defaults, 25 entries gives
     * Relationships and 2 gives TotalsOnly. If two minimums are equal, the lower capability is
     * never returned.
     */
    fun capabilityFor(entryCount: Int): AnalysisCapability = when {
        entryCount >= robustMinimumEntries -> AnalysisCapability.Robust
        entryCount >= relationshipsMinimumEntries -> AnalysisCapability.Relationships
        entryCount >= preliminaryMinimumEntries -> AnalysisCapability.Preliminary
        entryCount >= descriptiveMinimumEntries -> AnalysisCapability.Descriptive
        else -> AnalysisCapability.TotalsOnly
    }

    /** Entry count that unlocks the next capability; null once Robust is reached. */
    fun nextCapabilityEntryCount(capability: AnalysisCapability): Int? = when (capability) {
        // Returns the minimum of the next capability; with defaults, Descriptive maps to 10.
        AnalysisCapability.TotalsOnly -> descriptiveMinimumEntries
        AnalysisCapability.Descriptive -> preliminaryMinimumEntries
        AnalysisCapability.Preliminary -> relationshipsMinimumEntries
        AnalysisCapability.Relationships -> robustMinimumEntries
        AnalysisCapability.Robust -> null
    }

    companion object {
        /**
         * The all-defaults policy.
         */
        val production = PatternsAnalysisPolicy()
    }
}
