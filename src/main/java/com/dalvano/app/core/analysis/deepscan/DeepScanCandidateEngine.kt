/*
 * Turns journal entries into at most twelve ranked candidates and a fingerprinted report input.
 * build sorts the entries and runs draft once per finding kind, each time with an extractor that
 * picks values from every entry. It then ranks all drafts together and numbers the survivors.
 * draft groups entries by case-folded value and scores each group against the mean count over the
 * slots. fingerprint hashes the versions with each entry's id, modification time and themes, so
 * editing any entry changes the input.
 */
package com.dalvano.app.core.analysis.deepscan

import com.dalvano.app.core.analysis.semantic.Expectedness
import com.dalvano.app.core.model.SynchronicityEntry
import com.dalvano.app.core.model.SynchronicitySource

import java.security.MessageDigest
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Finds the values that recur across entries (people, places, witnesses, words shared by both
 * halves of an entry, semantic themes, busy weeks) and measures each against an even spread.
 * Deterministic: the same entries and themes give the same candidates and fingerprint.
 */
class DeepScanCandidateEngine {
    fun build(
        entries: List<SynchronicityEntry>,
        themesByEntry: Map<String, List<String>>,
        discoveryVersion: String,
    ): DeepScanCandidateSet {
        // An empty list has no first or last entry for the week span or the analysis range.
        require(entries.isNotEmpty()) { "A Deep Scan needs entries" }
        // Time order makes each group's first and last entries its earliest and latest, which
        // draft reads. The id gives equal times a stable order.
        val sorted = entries.sortedWith(compareBy<SynchronicityEntry>({ it.eventAt }, { it.id }))
        // Counts weeks inclusively: one week gives 1, and Mondays two weeks apart give 3. This is
        // the temporal slot count, so empty weeks lower the expected count.
        val weeks = ChronoUnit.WEEKS.between(week(sorted.first()), week(sorted.last())).toInt() + 1
        // Repetitions are words of four or more letters found in both the trigger and matching
        // text. A custom source wins over the built-in one, and the built-in Other gives no value.
        val drafts = listOf(
            draft(DeepScanFindingKind.PERSON_THEME, sorted, null) { it.people },
            draft(DeepScanFindingKind.LOCATION_THEME, sorted, null) { listOfNotNull(it.location) },
            draft(DeepScanFindingKind.SOURCE_THEME, sorted, null) { entry ->
                listOfNotNull(entry.customSource ?: entry.source.takeIf { it != SynchronicitySource.Other }?.storageKey)
            },
            draft(DeepScanFindingKind.SPECIFIC_REPETITION, sorted, null) { entry ->
                words(entry.triggerEvent).intersect(words(entry.matchingEvent))
            },
            draft(DeepScanFindingKind.CROSS_THEME, sorted, null) { themesByEntry[it.id].orEmpty() },
            draft(DeepScanFindingKind.TEMPORAL_CLUSTER, sorted, weeks) { entry ->
                listOf("week of ${week(entry)}")
            },
        ).flatten()
        // Kind and label make the order total. Ids are assigned after the cut, so they run c1, c2
        // and so on with no gaps.
        val candidates = drafts
            .sortedWith(compareByDescending<DeepScanCandidate> { it.metrics.lift }
                .thenByDescending { it.metrics.observedCount }.thenBy { it.kind }.thenBy { it.label })
            .take(MAX_CANDIDATES)
            .mapIndexed { index, candidate -> candidate.copy(candidateId = "c${index + 1}") }
        val input = DeepScanReportInput(
            inputEntryCount = sorted.size,
            analysisStart = sorted.first().eventAt,
            analysisEnd = sorted.last().eventAt,
            inputFingerprint = fingerprint(sorted, themesByEntry, discoveryVersion),
            analysisVersion = ANALYSIS_VERSION,
            discoveryVersion = discoveryVersion,
        )
        return DeepScanCandidateSet(input, candidates)
    }

    // slots is the number of values the occurrences could spread over; null means the values seen.
    private fun draft(
        kind: DeepScanFindingKind,
        entries: List<SynchronicityEntry>,
        slots: Int?,
        values: (SynchronicityEntry) -> Collection<String>,
    ): List<DeepScanCandidate> {
        val groups = LinkedHashMap<String, MutableList<SynchronicityEntry>>()
        val labels = HashMap<String, String>()
        // Per entry, values are trimmed and deduplicated ignoring case, so an entry joins a group
        // at most once. The first spelling met becomes the label.
        entries.forEach { entry ->
            values(entry).map { it.trim() }.filter { it.isNotEmpty() }.distinctBy { it.lowercase(Locale.ROOT) }.forEach { value ->
                val key = value.lowercase(Locale.ROOT)
                labels.putIfAbsent(key, value)
                groups.getOrPut(key) { mutableListOf() }.add(entry)
            }
        }
        if (groups.isEmpty()) return emptyList()
        // Example: 40 memberships over 8 values gives 5, so a group of 15 has lift 3. The mean
        // includes groups smaller than MINIMUM_SUPPORT, which are dropped next.
        val expected = groups.values.sumOf { it.size }.toDouble() / (slots ?: groups.size)
        return groups.filterValues { it.size >= MINIMUM_SUPPORT }.map { (key, group) ->
            val lift = group.size / expected
            // connectionStrength is 100·lift/(lift+1): lift 1 gives 50, and lift 3 gives 75.
            DeepScanCandidate(
                candidateId = "",
                kind = kind,
                label = labels.getValue(key),
                metrics = DeepScanFindingMetrics(
                    observedCount = group.size,
                    sampleSize = entries.size,
                    supportingEntryCount = group.size,
                    percentage = 100.0 * group.size / entries.size,
                    expectedCount = expected,
                    lift = lift,
                    effectSize = null,
                    connectionStrength = (100 * lift / (lift + 1)).roundToInt(),
                    recurrenceSpanDays = Duration.between(group.first().eventAt, group.last().eventAt).toDays().toInt(),
                    firstOccurrenceEpochMs = group.first().eventAt.toEpochMilli(),
                    lastOccurrenceEpochMs = group.last().eventAt.toEpochMilli(),
                    expectedness = when {
                        lift < 1.0 -> Expectedness.VERY_EXPECTED
                        lift < 1.5 -> Expectedness.EXPECTED
                        lift < 2.5 -> Expectedness.MODERATELY_UNUSUAL
                        lift < 4.0 -> Expectedness.UNUSUAL
                        else -> Expectedness.HIGHLY_UNUSUAL
                    },
                ),
                supportingEntryIds = group.map { it.id },
                evidence = group.take(MAX_EVIDENCE).map { "${it.triggerEvent} / ${it.matchingEvent}" },
            )
        }
    }

    // The Monday (UTC) of the entry's week.
    private fun week(entry: SynchronicityEntry): LocalDate = entry.eventAt.atOffset(ZoneOffset.UTC).toLocalDate().with(DayOfWeek.MONDAY)

    private fun words(text: String): Set<String> =
        Regex("\\p{L}{4,}").findAll(text.lowercase(Locale.ROOT)).map { it.value }.toSet()

    private fun fingerprint(
        entries: List<SynchronicityEntry>,
        themesByEntry: Map<String, List<String>>,
        discoveryVersion: String,
    ): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update("$ANALYSIS_VERSION\n$discoveryVersion\n".toByteArray())
        // Hashing in id order makes the digest independent of the time sort, and sorting each
        // entry's themes makes their order irrelevant.
        entries.sortedBy { it.id }.forEach { entry ->
            digest.update("${entry.id}|${entry.modifiedAt.toEpochMilli()}|${themesByEntry[entry.id].orEmpty().sorted()}\n".toByteArray())
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        const val ANALYSIS_VERSION = "deep_scan_candidates_v1"
        const val MINIMUM_SUPPORT = 3
        const val MAX_CANDIDATES = 12
        private const val MAX_EVIDENCE = 3
    }
}
