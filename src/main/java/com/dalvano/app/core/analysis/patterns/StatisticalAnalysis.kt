package com.dalvano.app.core.analysis.patterns

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.random.Random

internal fun relationshipMetrics(table: ContingencyTable): RelationshipMetrics =
    RelationshipMetrics(
        tableCount = table.aAndB,
        expectedCount = expectedCoOccurrenceCount(table),
        lift = relationshipLift(table),
        absolutePhi = absolutePhi(table),
        sampleSize = table.sampleSize,
    )

internal fun expectedCoOccurrenceCount(table: ContingencyTable): Double? {
    if (table.sampleSize == 0) return null
    // Uses Double before multiplying, so large margins cannot overflow Int. Example: margins 4 and
    // 3 with N 10 give 1.2.
    return finiteOrNull(table.triggerTotal.toDouble() * table.matchingTotal / table.sampleSize)
}

/**
 * Incidence lift, defined as joint incidence divided by the joint incidence expected from
 * independent trigger and matching incidences.
 */
internal fun relationshipLift(table: ContingencyTable): Double? {
    val expectedCount = expectedCoOccurrenceCount(table) ?: return null
    // Zero expected count means a margin is empty, so lift is undefined.
    if (expectedCount == 0.0) return null
    return finiteOrNull(table.aAndB / expectedCount)
}

internal fun absolutePhi(table: ContingencyTable): Double? {
    // The product of four margins can exceed Long. It is null-checked when any margin is zero,
    // since phi is then undefined.
    val denominatorSquared = table.triggerTotal.toDouble() * table.notTriggerTotal *
        table.matchingTotal * table.notMatchingTotal
    if (denominatorSquared <= 0.0 || !denominatorSquared.isFinite()) return null
    val determinant = table.aAndB.toDouble() * table.neither -
        table.aNotB.toDouble() * table.notAAndB
    // Example: cells 2, 2, 1, 5 give |10 - 2| / sqrt(4·6·3·7) = 8 / 22.45 ≈ 0.356.
    return finiteOrNull(abs(determinant) / sqrt(denominatorSquared))
}

/**
 * Tests the observed value-to-matching assignments against seeded permutations. Trigger
 * assignments remain fixed while only the matching vector is shuffled.
 *
 * The count uses `permutationCount + 1` as its denominator and includes the observed
 * arrangement in both numerator and denominator, so no valid result has a zero p-value.
 */
@OptIn(ExperimentalJournalAnalysisApi::class)
internal fun seededPermutationTest(
    triggerAssignments: IntArray,
    matchingAssignments: IntArray,
    hypotheses: List<PermutationHypothesis>,
    minimumSupport: Int,
    permutationCount: Int,
    seed: Long,
    checkCancelled: () -> Unit,
    journalScheme: JournalPermutationScheme? = null,
): List<PermutationTestResult> {
    require(minimumSupport > 0) { "Minimum support must be positive" }
    require(permutationCount > 0) { "Permutation count must be positive" }
    // Results are reported by hypothesisId, so duplicates would be indistinguishable.
    require(hypotheses.map { it.id }.distinct().size == hypotheses.size) {
        "Hypothesis IDs must be unique"
    }
    checkCancelled()

    // The caller passes mutable arrays, so copy them before building indexes or using either
    // vector as the in-place shuffle buffer.
    val fixedTriggerAssignments = triggerAssignments.copyOf()
    val fixedMatchingAssignments = matchingAssignments.copyOf()
    // Category ranges come from the largest observed value plus one. A hypothesis naming a larger
    // category is rejected by the counter.
    val counter = SparseHypothesisPairCounter(
        triggerCategoryCount = sparseCategoryCount(fixedTriggerAssignments),
        matchingCategoryCount = sparseCategoryCount(fixedMatchingAssignments),
        hypotheses = hypotheses,
        fixedTriggerAssignments = fixedTriggerAssignments,
        fixedMatchingAssignments = fixedMatchingAssignments,
    )
    val eligible = hypotheses.mapNotNull { hypothesis ->
        val observedTable = counter.contingencyTable(hypothesis)
        // Support uses the fixed margins. Filtered hypotheses produce no result entry.
        if (
            observedTable.triggerTotal < minimumSupport ||
            observedTable.matchingTotal < minimumSupport
        ) {
            return@mapNotNull null
        }
        EligiblePermutationHypothesis(
            hypothesis = hypothesis,
            observedTable = observedTable,
            metrics = relationshipMetrics(observedTable),
        )
    }
    if (eligible.isEmpty()) return emptyList()

    // The same seed and inputs always give the same permutations and p-values.
    val random = Random(seed)
    val permutedMatchingAssignments = fixedMatchingAssignments.copyOf()
    val greaterOrEqualCounts = IntArray(eligible.size)
    val scheme = journalScheme?.shuffler()
    repeat(permutationCount) { permutationIndex ->
        // Shuffle a fresh observed arrangement each time. Reusing the previous arrangement would
        // permute every replication from the shuffled state instead of drawing independent samples.
        fixedMatchingAssignments.copyInto(permutedMatchingAssignments)
        if (scheme == null) {
            fisherYatesShuffleInPlace(permutedMatchingAssignments, random)
        } else {
            scheme(fixedMatchingAssignments, permutedMatchingAssignments, random)
        }
        counter.rebuild(fixedTriggerAssignments, permutedMatchingAssignments)
        eligible.forEachIndexed { index, hypothesis ->
            if (counter.jointCount(hypothesis.hypothesis) >= hypothesis.observedTable.aAndB) {
                greaterOrEqualCounts[index] += 1
            }
        }
        // Cancellation is checked once before work and then every CANCELLATION_CHECK_INTERVAL
        // permutations.
        if ((permutationIndex + 1) % CANCELLATION_CHECK_INTERVAL == 0) checkCancelled()
    }

    return eligible.mapIndexed { index, hypothesis ->
        PermutationTestResult(
            hypothesisId = hypothesis.hypothesis.id,
            observedTable = hypothesis.observedTable,
            metrics = hypothesis.metrics,
            observedJointCount = hypothesis.observedTable.aAndB,
            validPermutationCount = permutationCount,
            greaterOrEqualCount = greaterOrEqualCounts[index],
            permutationPValue = (greaterOrEqualCounts[index] + 1.0) /
                (permutationCount + 1.0),
        )
    }
}

internal fun fisherYatesShuffleInPlace(values: IntArray, random: Random) {
    // Each position swaps with a uniform index in 0..index. Arrays of size 0 or 1 are left
    // unchanged.
    for (index in values.lastIndex downTo 1) {
        val swapIndex = random.nextInt(index + 1)
        val current = values[index]
        values[index] = values[swapIndex]
        values[swapIndex] = current
    }
}

/**
 * Computes the Benjamini-Hochberg adjusted value for each input probability.
 *
 * [totalHypothesisCount] is the family size; the input must not be larger than the family.
 *
 * Ties are deterministic by their original index. Reverse-rank monotonic adjustment keeps the
 * adjustment step-up.
 */
internal fun benjaminiHochberg(
    probabilities: List<Double>,
    totalHypothesisCount: Long = probabilities.size.toLong(),
): List<Double> {
    // A family larger than the input, for example when some hypotheses were filtered out, makes
    // every adjustment larger.
    require(totalHypothesisCount >= probabilities.size)
    require(probabilities.all { it.isFinite() && it in 0.0..1.0 }) {
        "Probabilities must be finite and within 0 through 1"
    }
    if (probabilities.isEmpty()) return emptyList()

    // Sorting by original index second makes equal probabilities rank the same way on every run.
    val sorted = probabilities.withIndex().sortedWith(compareBy({ it.value }, { it.index }))
    val adjusted = DoubleArray(probabilities.size)
    var previousLarger = 1.0
    // Walking from the largest rank down and keeping a running minimum makes adjusted values
    // nondecreasing in rank. Example: inputs [0.01, 0.04, 0.03] with family size 3 give [0.03,
    // 0.04, 0.04].
    for (rankIndex in sorted.indices.reversed()) {
        val rank = rankIndex + 1
        val candidate = (
            sorted[rankIndex].value * totalHypothesisCount / rank.toDouble()
            ).coerceIn(0.0, 1.0)
        previousLarger = min(previousLarger, candidate)
        // Keeps an adjusted value from falling below its raw probability.
        adjusted[sorted[rankIndex].index] = previousLarger.coerceAtLeast(sorted[rankIndex].value)
    }
    return adjusted.toList()
}

private fun sparseCategoryCount(assignments: IntArray): Int {
    if (assignments.isEmpty()) return 0
    var maximumCategory = -1
    assignments.forEach { category ->
        require(category >= 0) { "Category assignments must not be negative" }
        // Keeps maximumCategory + 1 from overflowing Int.
        require(category < Int.MAX_VALUE) { "Category assignment is too large" }
        if (category > maximumCategory) maximumCategory = category
    }
    return maximumCategory + 1
}

internal fun pairKey(triggerCategory: Int, matchingCategory: Int): Long =
    (triggerCategory.toLong() shl 32) or (matchingCategory.toLong() and 0xffff_ffffL)

private fun finiteOrNull(value: Double): Double? =
    value.takeIf { it.isFinite() }

private const val CANCELLATION_CHECK_INTERVAL = 25
