/*
 * Builds synthetic journals of one entry a day and checks that PatternsAnalysisEngine finds a
 * supported relationship only where one is planted. The two journal builders are internal and
 * visible to the module's other tests. The engine runs on a fixed UTC clock with
 * Dispatchers.Unconfined, so results do not depend on when the test runs.
 */
package com.dalvano.app.core.analysis.patterns

import com.dalvano.app.core.model.SynchronicityEntry
import com.dalvano.app.core.model.SynchronicityType
import com.dalvano.app.core.model.SynchronicityType.Event
import com.dalvano.app.core.model.SynchronicityType.Media
import com.dalvano.app.core.model.SynchronicityType.Number
import com.dalvano.app.core.model.SynchronicityType.Other
import com.dalvano.app.core.model.SynchronicityType.Person
import com.dalvano.app.core.model.SynchronicityType.Place
import com.dalvano.app.core.model.SynchronicityType.Thought
import com.dalvano.app.core.model.SynchronicityType.Word
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Day 0 of every journal; entry index i falls i days later.
 */
private val START = Instant.parse("2026-01-01T10:00:00Z")

/** One entry a day at 10:00 UTC. */
internal fun journalEntry(index: Int, trigger: SynchronicityType, matching: SynchronicityType): SynchronicityEntry {
    val at = START.plus(Duration.ofDays(index.toLong()))
    // Ids follow the index as e0, e1 and so on, and significance is fixed at 3.
    return SynchronicityEntry(id = "e$index", eventAt = at, eventZoneId = "UTC", createdAt = at, modifiedAt = at,
        triggerEvent = "t$index", matchingEvent = "m$index", type = trigger, matchingType = matching, significance = 3)
}

/** 12 Word → Number entries among 28 that mix other types: a relationship the journal holds. */
internal fun journalWithRelationship(count: Int = 40): List<SynchronicityEntry> = (0 until count).map { index ->
    if (index % 10 < 3) journalEntry(index, Word, Number)
    else journalEntry(index, listOf(Person, Place, Event)[index % 3], listOf(Media, Thought, Other)[(index / 3) % 3])
}

class PatternsAnalysisEngineTest {
    /**
     * Uses the production policy with a clock fixed at the given now.
     */
    private fun engine(now: Instant) =
        PatternsAnalysisEngine(Clock.fixed(now, ZoneOffset.UTC), { ZoneOffset.UTC }, PatternsAnalysisPolicy.production, Dispatchers.Unconfined)

    private fun supportedRelationships(snapshot: PatternsSnapshot) =
        snapshot.patterns.filter { it.kind == PatternKind.Relationship && it.stage >= EvidenceStage.Supported }

    @Test
    fun findsTheBuiltInRelationshipAndNoneInIndependentEntries(): Unit = runBlocking {
        // Two days after the last of the 40 entries, which falls on day 39.
        val now = START.plus(Duration.ofDays(41))
        val held = engine(now).analyze(journalWithRelationship(), emptyList(), "v1")
        // 40 entries reach Robust capability under the production policy.
        assertEquals(AnalysisCapability.Robust, held.capability)
        // single fails unless the planted pair is the only supported relationship.
        val found = supportedRelationships(held).single()
        assertEquals(canonicalRelationshipCheckpointKey(Word.storageKey, Number.storageKey), found.canonicalKey)
        // The 12 Word → Number days are indices 0–2, 10–12, 20–22 and 30–32.
        assertEquals(12, found.metrics.observedCount)
        // The probability after false discovery adjustment must still clear 0.05.
        assertTrue(found.metrics.fdrAdjustedProbability!! <= 0.05)
        assertTrue(held.insights.any { it.patternId == found.id })

        // Each trigger type meets each matching type as often as their shares predict (lift 1).
        val triggers = listOf(Word, Person, Place, Event)
        val matchings = listOf(Number, Media, Thought, Other)
        // it % 4 steps the trigger every entry while (it / 4) % 4 changes the matching type every
        // four entries.
        val independent = (0 until 40).map { journalEntry(it, triggers[it % 4], matchings[(it / 4) % 4]) }
        // No relationship may reach Supported.
        assertEquals(emptyList<Pattern>(), supportedRelationships(engine(now).analyze(independent, emptyList(), "v1")))
    }
}
