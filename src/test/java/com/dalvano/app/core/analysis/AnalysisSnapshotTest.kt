/*
 * Checks the snapshot figures ProviderBackedSynchronicityAnalyzer computes from four hand-made
 * entries in Paris time, plus the two calendar boundary helpers. A fixed clock, zone and locale
 * make the week, month, greeting and boundaries independent of when the test runs.
 */
package com.dalvano.app.core.analysis

import com.dalvano.app.core.model.SynchronicityEntry
import com.dalvano.app.core.model.SynchronicityType
import com.dalvano.app.core.model.TimeGap
import com.dalvano.app.core.model.TimeGapCategory
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class AnalysisSnapshotTest {
    private val zone = ZoneId.of("Europe/Paris")

    /**
     * Builds an entry at a local Paris time; matching defaults to the trigger type, and custom
     * sets the matching custom type.
     */
    private fun entry(id: String, local: String, significance: Int, gap: TimeGap, type: SynchronicityType = SynchronicityType.Word,
                      matching: SynchronicityType = type, tags: List<String> = emptyList(), witness: String? = null, custom: String? = null): SynchronicityEntry {
        val at = LocalDateTime.parse(local).atZone(zone).toInstant()
        return SynchronicityEntry(id = id, eventAt = at, eventZoneId = zone.id, createdAt = at, modifiedAt = at,
            triggerEvent = "t", matchingEvent = "m", type = type, matchingType = matching, matchingCustomType = custom,
            timeGap = gap, customSource = witness, significance = significance, tags = tags)
    }

    @Test
    fun snapshotFiguresAndCalendarBoundaries(): Unit = runBlocking {
        // Wednesday 2026-03-11, 13:00 in Paris; the UK week starts on Monday.
        val now = Instant.parse("2026-03-11T12:00:00Z")
        val entries = listOf(
            entry("e1", "2026-03-09T08:00", 5, TimeGap(TimeGapCategory.Custom, Duration.ofSeconds(10)),
                matching = SynchronicityType.Number, tags = listOf("Dream", "work"), witness = "Radio One"),
            entry("e2", "2026-03-10T14:00", 3, TimeGap(TimeGapCategory.SameMoment), tags = listOf("dream"),
                witness = "radio  one", custom = "Déjà vu"),
            entry("e3", "2026-03-01T22:00", 0, TimeGap(TimeGapCategory.Custom, Duration.ofSeconds(30)), SynchronicityType.Person),
            entry("e4", "2026-02-20T18:00", 4, TimeGap.Unspecified, SynchronicityType.Other),
        )
        // Dispatchers.Unconfined runs the analysis inline in this coroutine.
        val snapshot = ProviderBackedSynchronicityAnalyzer(Clock.fixed(now, zone), { zone }, { Locale.UK }, Dispatchers.Unconfined)
            .analyze(entries)

        // The week from Monday holds e1 and e2; the month adds e3; e4 falls in the previous month.
        assertEquals(listOf(4, 2, 3), listOf(snapshot.totalCount, snapshot.thisWeekCount, snapshot.thisMonthCount))
        // 13:00 local time falls in the afternoon.
        assertEquals(GreetingPeriod.Afternoon, snapshot.greetingPeriod)
        // (5 + 3 + 4) / 3 = 4.0: the 0 of e3 is left out, while counting all four would give 3.0.
        assertEquals(4.0, snapshot.averageSignificance!!, 1e-9)
        // Dream and dream fold into one tag key counted twice.
        assertEquals(listOf(NamedCount("dream", "dream", 2), NamedCount("work", "work", 1)), snapshot.tags)
        // Radio One and radio  one share the key radio one, lower-cased with the double space
        // collapsed, and count as one witness seen twice.
        assertEquals(listOf(WitnessDistributionItem("radio one", "radio  one", 2)), snapshot.witnessCounts)
        // e2's matching side has a custom type, so it counts under Déjà vu instead of Word: Word 2
        // from the triggers of e1 and e2, Person 2 and Other 2 from both sides of e3 and e4.
        assertEquals(
            mapOf(SynchronicityType.Word to 2, SynchronicityType.Number to 1, SynchronicityType.Person to 2, SynchronicityType.Other to 2),
            snapshot.typeCounts.filter { it.count > 0 }.associate { it.key to it.count },
        )
        assertEquals(listOf(NamedCount("custom:déjà vu", "Déjà vu", 1)), snapshot.customTypeCounts)
        // Local hours 8, 14, 18 and 22 land one in each of the four buckets.
        assertEquals(listOf(1, 1, 1, 1), snapshot.timeOfDayCounts.map { it.count })
        // Keys follow ISO day numbers: Monday e1, Tuesday e2, Friday e4, Sunday e3, with empty
        // days kept at 0.
        assertEquals(listOf(1 to 1, 2 to 1, 3 to 0, 4 to 0, 5 to 1, 6 to 0, 7 to 1), snapshot.weekdayCounts.map { it.key to it.count })
        // Only significance values that occur appear, 0 included.
        assertEquals(listOf(0 to 1, 3 to 1, 4 to 1, 5 to 1), snapshot.significanceCounts.map { it.key to it.count })
        // Only the Custom gaps of 10 s and 30 s are exact, giving 20 s over 2 of the 4 entries.
        assertEquals(ExactTimeGapSummary(Duration.ofSeconds(20), 2, 4), snapshot.exactTimeGap)
        // e1 and e4 have significance 5 and 4; e2 at 3 is left out.
        assertEquals(listOf("e1", "e4"), snapshot.recentHighSignificance.map { it.id })

        // 16:00Z is 17:00 in Paris, four hours after now.
        assertEquals(Instant.parse("2026-03-11T16:00:00Z"), nextHomeCalendarBoundary(now, zone, Locale.UK))
        // 23:00Z is the next local midnight in Paris.
        assertEquals(Instant.parse("2026-03-11T23:00:00Z"), nextStatsCalendarBoundary(now, zone, Locale.UK))
    }
}
