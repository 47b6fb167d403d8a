/*
 * Scores how often an entry's custom source, normalized as a witness identity, recurs among other
 * entries. analyze handles one entry and analyzeAll handles a whole history, and both pass counts
 * to score, which caps the matching share. A missing identity or too little history yields
 * ComponentScore.unavailable.
 */
package com.dalvano.app.core.analysis.commonoccurrence

import com.dalvano.app.core.validation.normalizeIdentity

/**
 * Scores how common a named witness is.
 *
 * A named witness loses novelty when it already appears among prior entries.
 * Entries without a named witness remain unavailable.
 */
class SourceExposureAnalyzer(
    private val config: CommonOccurrenceConfig = CommonOccurrenceConfig.production
) {
    /**
     * Counts every other entry as prior, so an identity found in 3 of 5 entries gets 2 matches
     * over 4 prior entries.
     */
    fun analyzeAll(history: List<ObservedSource>): Map<String, ComponentScore> {
        val entryIds = history.map(ObservedSource::entryId)
        // Duplicate IDs would collapse in associate below, so they are rejected.
        require(entryIds.distinct().size == history.size) {
            "Observed source entry IDs must be unique"
        }
        val identitiesByEntry = history.associate { observed ->
            observed.entryId to observed.source.customSource.normalizedWitnessIdentity()
        }
        val identityCounts = identitiesByEntry.values.filterNotNull().groupingBy { it }.eachCount()
        return identitiesByEntry.mapValues { (_, identity) ->
            if (identity == null) {
                ComponentScore.unavailable
            } else {
                score(
                    priorEntryCount = history.size - 1,
                    matchingPriorCount = identityCounts.getValue(identity) - 1
                )
            }
        }
    }

    fun analyze(
        currentEntryId: String,
        source: SourceContext,
        history: List<ObservedSource>
    ): ComponentScore {
        require(currentEntryId.isNotBlank()) { "Current entry ID must not be blank" }
        val currentIdentity = source.customSource.normalizedWitnessIdentity()
            ?: return ComponentScore.unavailable

        // Dropping the current entry keeps it from counting as its own repeat.
        val priorEntries = history.filterNot { it.entryId == currentEntryId }
        if (priorEntries.size < config.minimumSourceHistoryEntries) {
            return ComponentScore.unavailable
        }

        val repetitionCount = priorEntries.count { prior ->
            prior.source.customSource.normalizedWitnessIdentity() == currentIdentity
        }
        return score(priorEntries.size, repetitionCount)
    }

    private fun score(priorEntryCount: Int, matchingPriorCount: Int): ComponentScore {
        if (priorEntryCount < config.minimumSourceHistoryEntries) {
            return ComponentScore.unavailable
        }

        // Example: 2 matches in 8 prior entries give 0.25; a saturation share of 0.5 maps that to
        // 0.5, and shares at or above it cap at 1.0.
        val observedShare = matchingPriorCount.toDouble() / priorEntryCount.toDouble()
        val normalizedShare = (
            observedShare / config.sourceExposureSaturationShare
            ).coerceAtMost(1.0)

        return ComponentScore(normalizedShare, 1.0)
    }
}

/**
 * Yields null for null input, or when normalizeIdentity leaves a blank string, and callers treat
 * that as no named witness.
 */
fun String?.normalizedWitnessIdentity(): String? = this?.let(::normalizeIdentity)
    ?.takeIf { it.isNotBlank() }
