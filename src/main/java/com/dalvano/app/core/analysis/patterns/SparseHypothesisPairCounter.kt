/*
 * Counts how many sample positions carry each (trigger, matching) category pair for a fixed set of
 * pairs, and records per-category margins from the assignments given at construction. The
 * constructor validates its inputs, indexes the requested pair keys and then runs a first rebuild
 * that also captures the margins. Later `rebuild` calls reset and refill only the pair counts, so
 * the margins always describe the constructor's assignments. `jointCount` and `contingencyTable`
 * read whatever the most recent rebuild left in the shared `pairCounts`.
 */
package com.dalvano.app.core.analysis.patterns

/**
 * Recomputes a fixed set of trigger/matching category pair counts from trigger and matching
 * assignment arrays.
 *
 * All hypotheses under consideration are indexed before any shuffled rebuild so each permutation
 * counts only the joint categories being tested: `O(N + unique hypotheses)`.
 */
@OptIn(ExperimentalJournalAnalysisApi::class)
internal class SparseHypothesisPairCounter(
    val triggerCategoryCount: Int,
    val matchingCategoryCount: Int,
    hypotheses: List<PermutationHypothesis>,
    fixedTriggerAssignments: IntArray,
    fixedMatchingAssignments: IntArray,
) {
    /**
     * These maps are filled only during the constructor's rebuild, and a category that never
     * occurs there reads as a margin of 0.
     */
    private val triggerMargins = HashMap<Int, Int>()
    private val matchingMargins = HashMap<Int, Int>()

    val sampleSize: Int = fixedTriggerAssignments.size

    /**
     * Turns a `pairKey` into a slot in `pairCounts`; callers treat a negative index as a pair that
     * was not requested.
     */
    private val pairIndexLookup: PrimitiveLongIntLookup
    private val pairCounts: IntArray

    val uniquePairCount: Int get() = pairCounts.size

    init {
        require(triggerCategoryCount >= 0 && matchingCategoryCount >= 0) {
            "Category counts must not be negative"
        }
        require(fixedTriggerAssignments.size == fixedMatchingAssignments.size) {
            "Trigger and matching assignments must have equal sizes"
        }
        // The range check runs before any keys are built, so each hypothesis pair passed to
        // `pairKey` is below its category count.
        hypotheses.forEach(::requireHypothesisInRange)
        val requestedPairKeys = LongArray(hypotheses.size) { index ->
            hypotheses[index].run { pairKey(triggerCategory, matchingCategory) }
        }
        pairIndexLookup = PrimitiveLongIntLookup.fromKeysInFirstOccurrenceOrder(requestedPairKeys)
        // `pairCounts` must be allocated before the first rebuild below, because `rebuildInternal`
        // zeroes it and increments it.
        pairCounts = IntArray(pairIndexLookup.size)
        rebuildInternal(
            triggerAssignments = fixedTriggerAssignments,
            matchingAssignments = fixedMatchingAssignments,
            captureFixedMargins = true,
        )
    }

    fun rebuild(triggerAssignments: IntArray, matchingAssignments: IntArray) {
        rebuildInternal(triggerAssignments, matchingAssignments, captureFixedMargins = false)
    }

    fun jointCount(hypothesis: PermutationHypothesis): Int {
        requireHypothesisInRange(hypothesis)
        val pairIndex = pairIndexLookup.indexOf(
            pairKey(hypothesis.triggerCategory, hypothesis.matchingCategory),
        )
        // A hypothesis whose categories are in range but that was not passed to the constructor
        // still fails here.
        require(pairIndex >= 0) { "Hypothesis pair was not pre-indexed" }
        return pairCounts[pairIndex]
    }

    fun triggerMargin(category: Int): Int = triggerMargins[category] ?: 0

    fun matchingMargin(category: Int): Int = matchingMargins[category] ?: 0

    /**
     * With sampleSize 10, a trigger margin of 4, a matching margin of 3 and a joint count of 2,
     * the table is aNotB = 2, notAAndB = 1 and neither = 10 - 2 - 2 - 1 = 5.
     */
    internal fun contingencyTable(hypothesis: PermutationHypothesis): ContingencyTable {
        val aAndB = jointCount(hypothesis)
        val aNotB = triggerMargin(hypothesis.triggerCategory) - aAndB
        val notAAndB = matchingMargin(hypothesis.matchingCategory) - aAndB
        val neither = sampleSize - aAndB - aNotB - notAAndB
        return ContingencyTable(
            aAndB = aAndB,
            aNotB = aNotB,
            notAAndB = notAAndB,
            neither = neither,
        )
    }

    private fun rebuildInternal(
        triggerAssignments: IntArray,
        matchingAssignments: IntArray,
        captureFixedMargins: Boolean,
    ) {
        require(triggerAssignments.size == matchingAssignments.size) {
            "Trigger and matching assignments must have equal sizes"
        }
        // A rebuild must keep the constructor's length, because the stored margins and
        // `sampleSize` come from that data.
        require(triggerAssignments.size == sampleSize) {
            "Rebuilt assignments must retain the fixed sample size"
        }

        pairCounts.fill(0)
        // On a plain rebuild the margins are left as captured, and only the joint counts change.
        if (captureFixedMargins) {
            triggerMargins.clear()
            matchingMargins.clear()
        }

        for (index in triggerAssignments.indices) {
            val triggerCategory = triggerAssignments[index]
            val matchingCategory = matchingAssignments[index]
            // `0..<count` is empty when the count is 0, so any position at all fails here when
            // there are no categories.
            require(triggerCategory in 0..<triggerCategoryCount) {
                "Trigger assignment is outside the category range"
            }
            require(matchingCategory in 0..<matchingCategoryCount) {
                "Matching assignment is outside the category range"
            }
            val pairIndex = pairIndexLookup.indexOf(pairKey(triggerCategory, matchingCategory))
            // Positions whose pair no hypothesis asked for are only skipped, so the work per
            // rebuild stays linear in the sample size.
            if (pairIndex >= 0) pairCounts[pairIndex]++
            if (captureFixedMargins) {
                triggerMargins[triggerCategory] = (triggerMargins[triggerCategory] ?: 0) + 1
                matchingMargins[matchingCategory] = (matchingMargins[matchingCategory] ?: 0) + 1
            }
        }
    }

    private fun requireHypothesisInRange(hypothesis: PermutationHypothesis) {
        require(hypothesis.triggerCategory < triggerCategoryCount) {
            "Hypothesis trigger category is outside the assignment range"
        }
        require(hypothesis.matchingCategory < matchingCategoryCount) {
            "Hypothesis matching category is outside the assignment range"
        }
    }
}
