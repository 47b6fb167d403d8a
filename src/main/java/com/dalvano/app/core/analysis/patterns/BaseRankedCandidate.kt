/*
 * Pairs a rankable pattern candidate with its supporting entry IDs and score.
 */
package com.dalvano.app.core.analysis.patterns

internal data class BaseRankedCandidate(
    val candidate: RankablePatternCandidate,
    val supportingEntryIdSet: Set<String>,
    val score: Double,
)
