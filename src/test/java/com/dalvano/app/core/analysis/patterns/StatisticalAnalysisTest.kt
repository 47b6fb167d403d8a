/*
 * Checks the statistical helpers behind pattern detection on numbers small enough to work by hand.
 * These cover the metrics of a 2×2 table, the Benjamini–Hochberg adjustment, the seeded
 * permutation test with its shuffle, and relationship keys and ids.
 */
package com.dalvano.app.core.analysis.patterns

import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class StatisticalAnalysisTest {
    @Test
    fun relationshipMetricsOfAHandWorkedTable() {
        // Margins: trigger 4, matching 3, N 10. Expected 4·3/10 = 1.2, lift 2/1.2, phi |2·5 − 2·1| / √(4·6·3·7).
        val metrics = relationshipMetrics(ContingencyTable(aAndB = 2, aNotB = 2, notAAndB = 1, neither = 5))
        assertEquals(1.2, metrics.expectedCount!!, 1e-12)
        assertEquals(5.0 / 3.0, metrics.lift!!, 1e-12)
        assertEquals(8.0 / Math.sqrt(504.0), metrics.effectSize, 1e-12)
        // An empty margin leaves lift and phi undefined; the effect then counts as none.
        val empty = relationshipMetrics(ContingencyTable(0, 0, 3, 7))
        assertNull(empty.lift)
        assertEquals(0.0, empty.effectSize, 0.0)
    }

    @Test
    fun benjaminiHochbergStepsUpOverTheFamily() {
        // Sorted, 0.01, 0.03 and 0.04 scale by 3/1, 3/2 and 3/3 to 0.03, 0.045 and 0.04; keeping
        // the running minimum from the largest rank down turns 0.045 into 0.04, and results return
        // in input order.
        assertEquals(listOf(0.03, 0.04, 0.04), benjaminiHochberg(listOf(0.01, 0.04, 0.03)), )
        // A family of 4 with two tested: 0.01·4/1 = 0.04, 0.04·4/2 = 0.08.
        assertEquals(listOf(0.04, 0.08), benjaminiHochberg(listOf(0.01, 0.04), totalHypothesisCount = 4))
        // A family smaller than the number of p-values tested is rejected.
        assertThrows(IllegalArgumentException::class.java) { benjaminiHochberg(listOf(0.1, 0.2), totalHypothesisCount = 1) }
    }

    @Test
    fun permutationTestCountsTheObservedArrangement() {
        // Three of four entries pair 0 with 0 and one pairs 1 with 1, so all is observed 3 times.
        val hypotheses = listOf(PermutationHypothesis("all", 0, 0), PermutationHypothesis("rare", 1, 1))
        fun permutationTest(seed: Long) = seededPermutationTest(
            triggerAssignments = intArrayOf(0, 0, 0, 1), matchingAssignments = intArrayOf(0, 0, 0, 1),
            hypotheses = hypotheses, minimumSupport = 2, permutationCount = 10, seed = seed, checkCancelled = {},
        )
        val results = permutationTest(7)
        // "rare" has margins of 1 < 2, so it yields no result.
        assertEquals(listOf("all"), results.map { it.hypothesisId })
        // Every shuffle keeps ≥ 2 of the three (0, 0) pairs, so p = (k + 1) / (N + 1) with k ≥ 0 and ≥ 1/11.
        val result = results.single()
        // With 10 permutations, N + 1 = 11.
        assertEquals((result.greaterOrEqualCount + 1.0) / 11.0, result.rawProbability, 1e-12)
        assertTrue(result.rawProbability >= 1.0 / 11.0)
        // The same seed must give the same results.
        assertEquals(results, permutationTest(7))
        val values = intArrayOf(1, 2, 3, 4, 5)
        // The shuffle reorders in place but keeps the same values.
        fisherYatesShuffleInPlace(values, Random(1))
        assertEquals(listOf(1, 2, 3, 4, 5), values.sorted())
    }

    @Test
    fun relationshipKeysRoundTripAndIdsArePathSafe() {
        val identity = NormalizedRelationshipIdentity("word", "custom:déjà vu")
        // The checkpoint key parses back to the identity, custom type and accent intact.
        assertEquals(identity, parseCanonicalRelationshipIdentity(identity.canonicalCheckpointKey))
        // A key of another form is rejected.
        assertThrows(IllegalArgumentException::class.java) { parseCanonicalRelationshipIdentity("frequency:trigger_category:word") }
        // A | inside a type key is refused.
        assertThrows(IllegalArgumentException::class.java) { NormalizedRelationshipIdentity("a|b", "c") }
        val id = stablePatternId(PatternKind.Relationship, identity.canonicalCheckpointKey)
        // 64 lowercase hex characters, and the same input gives the same id.
        assertTrue(id.matches(Regex("[0-9a-f]{64}")))
        assertEquals(id, stablePatternId(PatternKind.Relationship, identity.canonicalCheckpointKey))
    }
}
