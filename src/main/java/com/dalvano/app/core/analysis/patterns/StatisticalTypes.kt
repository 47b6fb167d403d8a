/*
 * Internal records for relationship testing: a 2x2 count table, lift and phi figures, permutation
 * hypotheses and their results. observedRelationshipHypotheses maps each normalized identity to
 * category indices. Its getValue calls throw NoSuchElementException when a key is absent, so both
 * index maps must cover every identity passed in.
 */
package com.dalvano.app.core.analysis.patterns

/** 2x2 table of trigger (A) against matching (B) category. */
internal data class ContingencyTable(
    val aAndB: Int,
    val aNotB: Int,
    val notAAndB: Int,
    val neither: Int,
) {
    /**
     * Margins are derived from the cells. For example, cells 3, 2, 4, 11 give sample 20, trigger
     * total 5 and matching total 7.
     */
    val sampleSize: Int get() = aAndB + aNotB + notAAndB + neither
    val triggerTotal: Int get() = aAndB + aNotB
    val matchingTotal: Int get() = aAndB + notAAndB
    val notTriggerTotal: Int get() = notAAndB + neither
    val notMatchingTotal: Int get() = aNotB + neither
}

/**
 * expectedCount and lift are nullable, so a table may carry no defined lift.
 */
internal data class RelationshipMetrics(
    val tableCount: Int,
    val expectedCount: Double?,
    val lift: Double?,
    val absolutePhi: Double?,
    val sampleSize: Int,
) {
    /** Phi is undefined when a margin is empty; the effect then counts as none. */
    val effectSize: Double get() = absolutePhi ?: 0.0
}

/**
 * The trigger and matching categories are indices, not keys; id is the canonical checkpoint key.
 */
internal data class PermutationHypothesis(
    val id: String,
    val triggerCategory: Int,
    val matchingCategory: Int,
)

internal data class EligiblePermutationHypothesis(
    val hypothesis: PermutationHypothesis,
    val observedTable: ContingencyTable,
    val metrics: RelationshipMetrics,
)

/**
 * Holds the observed figures together with the permutation counts behind the p-value.
 */
internal data class PermutationTestResult(
    val hypothesisId: String,
    val observedTable: ContingencyTable,
    val metrics: RelationshipMetrics,
    val observedJointCount: Int,
    val validPermutationCount: Int,
    val greaterOrEqualCount: Int,
    val permutationPValue: Double,
) {
    /**
     * These aliases expose the test figures under the names PatternMetrics uses.
     */
    val rawProbability: Double get() = permutationPValue
    val permutationCount: Int get() = validPermutationCount
    val extremePermutationCount: Int get() = greaterOrEqualCount
}

/** One hypothesis per identity, identified by its canonical checkpoint key. */
internal fun observedRelationshipHypotheses(
    identities: List<NormalizedRelationshipIdentity>,
    triggerIndices: Map<String, Int>,
    matchingIndices: Map<String, Int>,
): List<PermutationHypothesis> = identities.map { identity ->
    PermutationHypothesis(
        id = identity.canonicalCheckpointKey,
        triggerCategory = triggerIndices.getValue(identity.triggerCategoryKey),
        matchingCategory = matchingIndices.getValue(identity.matchingCategoryKey),
    )
}
