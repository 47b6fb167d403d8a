/*
 * Keeps one semantic analysis row per entry in step with the entries, and folds completed rows
 * into journal-wide summaries. An entry's fingerprint hashes the prompt versions together with its
 * candidate JSON. markStale and entriesNeedingAnalysis compare that hash with each row to decide
 * what must run. analyze writes a PENDING row, calls the provider, then overwrites the row with
 * the outcome and, on success, with locally computed metrics. Each analyze runs under one mutex on
 * the computation dispatcher, and reads map rows back to records.
 */
package com.dalvano.app.data.semantic

import com.dalvano.app.core.analysis.semantic.Expectedness
import com.dalvano.app.core.analysis.semantic.ExposureOpportunity
import com.dalvano.app.core.analysis.semantic.LanguageCommonnessClass
import com.dalvano.app.core.analysis.semantic.SemanticAnalysisContent
import com.dalvano.app.core.analysis.semantic.SemanticAnalysisProvider
import com.dalvano.app.core.analysis.semantic.SemanticAnalysisRecord
import com.dalvano.app.core.analysis.semantic.SemanticAnalysisRequest
import com.dalvano.app.core.analysis.semantic.SemanticAnalysisStatus
import com.dalvano.app.core.analysis.semantic.SemanticCandidate
import com.dalvano.app.core.analysis.semantic.SemanticFailure
import com.dalvano.app.core.analysis.semantic.SemanticJournalSummary
import com.dalvano.app.core.analysis.semantic.SemanticMetric
import com.dalvano.app.core.analysis.semantic.SemanticProvenance
import com.dalvano.app.core.analysis.semantic.SemanticProviderOutcome
import com.dalvano.app.core.analysis.semantic.SemanticServiceState
import com.dalvano.app.core.model.SynchronicityEntry
import com.dalvano.app.data.local.SemanticAnalysisDao
import com.dalvano.app.data.local.entity.SemanticAnalysisEntity
import com.dalvano.app.data.repository.EntryRepository
import com.google.gson.Gson
import java.security.MessageDigest
import java.time.Clock
import java.time.Instant
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * One semantic_analyses row per entry: PENDING while the provider runs, then COMPLETE, FAILED or
 * UNAVAILABLE; STALE once the entry's input fingerprint no longer matches the analysed one.
 */
class RoomSemanticAnalysisRepository(
    private val entryRepository: EntryRepository,
    private val dao: SemanticAnalysisDao,
    private val provider: SemanticAnalysisProvider,
    private val wordCommonnessProvider: (String) -> Double?,
    private val clock: Clock,
    private val computationDispatcher: CoroutineDispatcher,
) {
    /**
     * Serialises both the stored content and the candidates hashed into fingerprints, so
     * fingerprints depend on Gson's output for SemanticCandidate.
     */
    private val gson = Gson()

    // One analysis at a time, so a retry never races the coordinator on the same row.
    private val analysisLock = Mutex()

    val providerState: StateFlow<SemanticServiceState> get() = provider.state

    /**
     * A missing row emits null; other rows map through toRecord.
     */
    fun observe(entryId: String): Flow<SemanticAnalysisRecord?> = dao.observeByEntryId(entryId).map { it?.toRecord() }

    fun observeAll(): Flow<List<SemanticAnalysisRecord>> = dao.observeAll().map { rows -> rows.map { it.toRecord() } }

    /**
     * Recomputed whenever entries or rows change. Only COMPLETE rows with readable content whose
     * entry still exists are counted, so rows of deleted entries drop out of every figure.
     */
    fun observeJournalSummary(): Flow<SemanticJournalSummary> =
        combine(entryRepository.observeAllForAnalysis(), observeAll()) { entries, records ->
            val tagsById = entries.associate { entry -> entry.id to entry.tags.map(::normalizeTheme).toSet() }
            val complete = records.filter { it.entryId in tagsById && it.status == SemanticAnalysisStatus.COMPLETE && it.content != null }
            // content is non-null here because the filter above requires it. Themes are trimmed
            // but keep their case for display.
            val themes = complete.flatMap { record -> record.content!!.canonicalThemes.map { record.entryId to it.trim() } }
            // Themes are grouped after normalising and shown with the spelling of the first
            // occurrence: "Water" in one entry and "water " in another give one count of 2, shown
            // as "Water". Theme expansions count only themes the entry's own tags don't already
            // cover, so an entry tagged "Dreams" with theme "dreams" adds nothing. All three lists
            // are sorted by count, highest first.
            SemanticJournalSummary(
                analyzedCount = complete.size,
                totalCount = entries.size,
                themeCounts = themes.groupBy { normalizeTheme(it.second) }.values
                    .map { SemanticJournalSummary.ThemeCount(it.first().second, it.size) }
                    .sortedByDescending { it.count },
                exposureSourceCounts = complete.flatMap { it.content!!.exposureSources }.groupingBy { it }.eachCount()
                    .map { (source, count) -> SemanticJournalSummary.ExposureSourceCount(source, count) }
                    .sortedByDescending { it.count },
                themeExpansions = themes.map { (entryId, theme) -> entryId to normalizeTheme(theme) }
                    .filter { (entryId, theme) -> theme !in tagsById.getValue(entryId) }
                    .groupingBy { it.second }.eachCount()
                    .map { (theme, count) -> SemanticJournalSummary.ThemeExpansion(theme, count) }
                    .sortedByDescending { it.count },
            )
        }

    /** Marks COMPLETE and FAILED rows whose entry changed since it was analysed as STALE. */
    suspend fun markStale(entries: List<SynchronicityEntry>) = withContext(computationDispatcher) {
        // Reads all rows once and matches them by entry id. Entries without a row are left to
        // entriesNeedingAnalysis.
        val rows = dao.getAll().associateBy { it.entryId }
        entries.forEach { entry ->
            val row = rows[entry.id] ?: return@forEach
            // Only COMPLETE and FAILED rows are marked. PENDING, STALE and UNAVAILABLE rows are
            // rerun anyway.
            val settled = row.statusKey == SemanticAnalysisStatus.COMPLETE.storageKey || row.statusKey == SemanticAnalysisStatus.FAILED.storageKey
            if (settled && row.inputFingerprint != fingerprint(entry.toCandidate())) {
                // The old fingerprint is kept, but the STALE status alone makes needsAnalysis
                // true, so the row stays due even if the entry is edited back to the analysed
                // text.
                dao.upsert(row.copy(statusKey = SemanticAnalysisStatus.STALE.storageKey))
            }
        }
    }

    /** Entries with no row, a changed input, or a row left PENDING, STALE or UNAVAILABLE. */
    suspend fun entriesNeedingAnalysis(entries: List<SynchronicityEntry>): List<String> = withContext(computationDispatcher) {
        val rows = dao.getAll().associateBy { it.entryId }
        // An entry with no row always needs analysis.
        entries.filter { entry -> rows[entry.id]?.needsAnalysis(fingerprint(entry.toCandidate())) ?: true }.map { it.id }
    }

    /** Analyses the entry if its row needs it, or always when force is set. */
    suspend fun analyze(entryId: String, force: Boolean = false): Unit = withContext(computationDispatcher) {
        // The lock covers the whole read, provider call and two writes, so a forced retry and the
        // coordinator's loop never interleave their upserts on one row.
        analysisLock.withLock {
            // Takes the current snapshot of entries. An entry deleted in the meantime makes the
            // call return without writing.
            val entries = entryRepository.observeAllForAnalysis().first()
            val entry = entries.firstOrNull { it.id == entryId } ?: return@withLock
            val request = SemanticAnalysisRequest(entry.toCandidate(), relatedCandidates(entry, entries))
            // Only the entry itself is hashed, not its related candidates. Editing another entry
            // changes the request but doesn't make this row stale.
            val fingerprint = fingerprint(request.entry)
            val existing = dao.getByEntryId(entryId)
            // Skips rows whose input matches and whose status is COMPLETE or FAILED. force
            // bypasses even that.
            if (!force && existing != null && !existing.needsAnalysis(fingerprint)) return@withLock
            // The attempt count carries over only while the input is unchanged. Two runs on the
            // same text make the next attempt 3; after an edit the count restarts at 1.
            val attempts = existing?.takeIf { it.inputFingerprint == fingerprint }?.attemptCount ?: 0
            // The PENDING row clears every result column, so content, metrics and failure from an
            // earlier run never carry into the new one.
            val pending = SemanticAnalysisEntity(
                entryId, SemanticAnalysisStatus.PENDING.storageKey, fingerprint, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, attempts + 1, clock.millis(),
            )
            // Written before the provider call, so observers see PENDING while it runs. A row left
            // PENDING is picked up again, since PENDING is a rerun status.
            dao.upsert(pending)
            // One instant stamps both the analysis time and the metric time.
            val now = clock.instant()
            dao.upsert(
                when (val outcome = provider.analyze(request)) {
                    is SemanticProviderOutcome.Success -> {
                        val metric = metric(outcome.content, entry, now)
                        pending.copy(
                            statusKey = SemanticAnalysisStatus.COMPLETE.storageKey,
                            contentJson = gson.toJson(outcome.content),
                            analysisVersion = SemanticPromptBuilder.ANALYSIS_VERSION,
                            promptVersion = SemanticPromptBuilder.PROMPT_VERSION,
                            schemaVersion = SemanticPromptBuilder.SCHEMA_VERSION,
                            model = outcome.modelVersion,
                            analyzedAtEpochMs = now.toEpochMilli(),
                            matchStrength = metric.matchStrength,
                            expectednessKey = metric.expectedness.storageKey,
                            exposureOpportunityKey = metric.exposureOpportunity.storageKey,
                            commonnessClassKey = metric.commonnessClass?.storageKey,
                            metricEngineVersion = metric.metricEngineVersion,
                            commonnessEngineVersion = metric.commonnessEngineVersion,
                            metricCalculatedAtEpochMs = now.toEpochMilli(),
                        )
                    }
                    is SemanticProviderOutcome.Failure ->
                        pending.copy(statusKey = SemanticAnalysisStatus.FAILED.storageKey, failureKey = outcome.failure.storageKey)
                    SemanticProviderOutcome.Unavailable ->
                        pending.copy(statusKey = SemanticAnalysisStatus.UNAVAILABLE.storageKey)
                },
            )
        }
    }

    /**
     * A row needs work when its input changed or its status is PENDING, STALE or UNAVAILABLE.
     */
    private fun SemanticAnalysisEntity.needsAnalysis(fingerprint: String): Boolean =
        inputFingerprint != fingerprint || statusKey in RERUN_STATUS_KEYS

    /** Up to twelve other entries that share a tag or a word with the entry, the closest first. */
    private fun relatedCandidates(entry: SynchronicityEntry, entries: List<SynchronicityEntry>): List<SemanticCandidate> {
        // Walks the entries newest first, then sorts by the number of shared terms. The sort is
        // stable, so among entries sharing equally many terms the newer one comes first. Entries
        // sharing no term are dropped.
        val terms = terms(entry)
        return entries.asReversed().asSequence()
            .filter { it.id != entry.id }
            .map { it to terms(it).intersect(terms).size }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .take(MAX_CANDIDATES)
            .map { it.first.toCandidate() }
            .toList()
    }

    /**
     * Terms are the whole normalised tags plus lower-cased runs of three or more letters from both
     * events. A tag "full moon" is one term, while the same words in an event give "full" and
     * "moon".
     */
    private fun terms(entry: SynchronicityEntry): Set<String> =
        entry.tags.map(::normalizeTheme).toSet() +
            WORD.findAll("${entry.triggerEvent} ${entry.matchingEvent}").map { it.value.lowercase(Locale.ROOT) }

    /**
     * Match strength follows the model's similarity and specificity. Exposure opportunity counts the
     * everyday sources and how predictable and primed the context was. Expectedness weighs the
     * match against how ordinary the words, the exposure and a retrospective reading make it.
     */
    private fun metric(content: SemanticAnalysisContent, entry: SynchronicityEntry, now: Instant): SemanticMetric {
        // null when no local commonness figure exists. The model's class then stands in below.
        val commonness = wordCommonnessProvider("${entry.triggerEvent} ${entry.matchingEvent}")
        val specificity = content.matchSpecificity.ordinal / 3.0
        // Example: similarity ordinal 2 and specificity ordinal 1 give 100 × (0.6 × 0.5 + 0.4 ×
        // 0.333) = 43.3, rounded to 43.
        val matchStrength = (100 * (0.6 * content.semanticSimilarity.ordinal / 4.0 + 0.4 * specificity)).roundToInt()
        // Two sources, predictability 1 and priming 0 give (0.25 + 0.5 + 0) / 3 = 0.25, which maps
        // to exposure index floor(0.25 × 4) = 1.
        val exposure = (content.exposureSources.size / 8.0 + content.contextPredictability.ordinal / 2.0 + content.primingPotential.ordinal / 2.0) / 3
        val wordCommonness = commonness ?: (1 - content.languageCommonnessClass.ordinal / 3.0)
        // Continuing the example with commonness 0.5 and retrospective ordinal 1: the mean of 0.5,
        // 0.25, 0.667 and 0.5 is 0.479. Unusualness is then (0.521 + 0.43) / 2 = 0.476, which
        // gives expectedness index floor(2.38) = 2.
        val ordinariness = listOf(wordCommonness, exposure, 1 - specificity, content.retrospectiveMatch.ordinal / 2.0).average()
        val unusualness = ((1 - ordinariness) + matchStrength / 100.0) / 2
        // Indices select enum constants by declaration order and are clamped, so exposure 1.0 × 4
        // = 4 becomes 3. The commonness class and its engine version are set only when the local
        // provider gave a value; 0.8 gives floor((1 − 0.8) × 4) = 0.
        return SemanticMetric(
            matchStrength = matchStrength,
            expectedness = Expectedness.entries[(unusualness * 5).toInt().coerceIn(0, 4)],
            exposureOpportunity = ExposureOpportunity.entries[(exposure * 4).toInt().coerceIn(0, 3)],
            commonnessClass = commonness?.let { LanguageCommonnessClass.entries[((1 - it) * 4).toInt().coerceIn(0, 3)] },
            metricEngineVersion = METRIC_ENGINE_VERSION,
            commonnessEngineVersion = commonness?.let { COMMONNESS_ENGINE_VERSION },
            calculatedAt = now,
        )
    }

    /**
     * Hashes the three prompt versions and the candidate JSON with SHA-256 into 64 lower-case hex
     * characters. Changing any version changes every fingerprint, so every row becomes due again.
     */
    private fun fingerprint(candidate: SemanticCandidate): String {
        val input = listOf(SemanticPromptBuilder.ANALYSIS_VERSION, SemanticPromptBuilder.PROMPT_VERSION, SemanticPromptBuilder.SCHEMA_VERSION, gson.toJson(candidate))
        return MessageDigest.getInstance("SHA-256").digest(input.joinToString("\n").toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    private fun SemanticAnalysisEntity.toRecord(): SemanticAnalysisRecord {
        val analyzedAt = analyzedAtEpochMs?.let(Instant::ofEpochMilli)
        val calculatedAt = metricCalculatedAtEpochMs?.let(Instant::ofEpochMilli)
        // Content JSON that no longer parses reads as null instead of failing the flow. Provenance
        // needs both model and analysis time, and the metric needs strength, both keys and the
        // calculation time; otherwise each is null. Missing version strings read as empty.
        return SemanticAnalysisRecord(
            entryId = entryId,
            status = SemanticAnalysisStatus.fromStorageKey(statusKey),
            inputFingerprint = inputFingerprint,
            content = contentJson?.let { runCatching { gson.fromJson(it, SemanticAnalysisContent::class.java) }.getOrNull() },
            provenance = if (model != null && analyzedAt != null) {
                SemanticProvenance(model, analyzedAt, analysisVersion.orEmpty(), promptVersion.orEmpty(), schemaVersion.orEmpty())
            } else {
                null
            },
            metric = if (matchStrength != null && expectednessKey != null && exposureOpportunityKey != null && calculatedAt != null) {
                SemanticMetric(
                    matchStrength,
                    Expectedness.fromStorageKey(expectednessKey),
                    ExposureOpportunity.fromStorageKey(exposureOpportunityKey),
                    LanguageCommonnessClass.fromStorageKey(commonnessClassKey),
                    metricEngineVersion.orEmpty(),
                    commonnessEngineVersion,
                    calculatedAt,
                )
            } else {
                null
            },
            failure = SemanticFailure.fromStorageKey(failureKey),
            attemptCount = attemptCount,
            lastAttemptAt = Instant.ofEpochMilli(lastAttemptAtEpochMs),
        )
    }

    private companion object {
        const val MAX_CANDIDATES = 12
        const val METRIC_ENGINE_VERSION = "semantic-metric-v1"
        const val COMMONNESS_ENGINE_VERSION = "word-frequency-v1"
        /**
         * Letters only, in any script, at least three, so digits and two-letter words never become
         * terms.
         */
        val WORD = Regex("\\p{L}{3,}")
        val RERUN_STATUS_KEYS = setOf(
            SemanticAnalysisStatus.PENDING.storageKey,
            SemanticAnalysisStatus.STALE.storageKey,
            SemanticAnalysisStatus.UNAVAILABLE.storageKey,
        )

        /**
         * Used for tags and themes alike, so comparisons ignore case and surrounding spaces.
         */
        fun normalizeTheme(theme: String): String = theme.trim().lowercase(Locale.ROOT)

        /**
         * A custom type or source, when set, replaces the built-in storage key, so the model sees
         * the user's own wording. This candidate is also what the fingerprint hashes.
         */
        fun SynchronicityEntry.toCandidate() = SemanticCandidate(
            entryId = id,
            triggerEvent = triggerEvent,
            matchingEvent = matchingEvent,
            type = triggerCustomType ?: type.storageKey,
            matchingType = matchingCustomType ?: matchingType.storageKey,
            source = customSource ?: source.storageKey,
            location = location,
            tags = tags,
            people = people,
            notes = notes,
        )
    }
}
