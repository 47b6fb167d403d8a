/*
 * Turns the entry list into patterns analysis states, and saves discovery checkpoints as a side
 * effect of each run. Changes to entries, candidate weights or the calendar, and retry requests,
 * all feed one combined flow. Each change cancels any run still in progress and starts run again,
 * and the result is shared and replayed to every collector of observeState. A run hashes its
 * inputs into a source version, loads the stored checkpoints and calls the injected analyze
 * function. It then inserts a checkpoint row for each qualifying relationship whose canonical key
 * is not stored yet, and latestSnapshot goes through the same run, so it may insert rows too.
 */
package com.dalvano.app.data.analysis

import com.dalvano.app.core.analysis.commonoccurrence.CommonOccurrenceCandidateWeights
import com.dalvano.app.core.analysis.patterns.EvidenceStage
import com.dalvano.app.core.analysis.patterns.PatternDiscoveryCheckpoint
import com.dalvano.app.core.analysis.patterns.PatternKind
import com.dalvano.app.core.analysis.patterns.PatternsAnalysisException
import com.dalvano.app.core.analysis.patterns.PatternsAnalysisPolicy
import com.dalvano.app.core.analysis.patterns.PatternsAnalysisRepository
import com.dalvano.app.core.analysis.patterns.PatternsAnalysisState
import com.dalvano.app.core.analysis.patterns.PatternsSnapshot
import com.dalvano.app.core.model.SynchronicityEntry
import com.dalvano.app.data.local.AnalysisCheckpointDao
import com.dalvano.app.data.local.entity.AnalysisDiscoveryCheckpointEntity
import com.dalvano.app.data.repository.EntryRepository
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.transformLatest

/**
 * Runs the patterns engine over the entries whenever they, the candidate weights or the calendar
 * change, shares one computation between all collectors, and records a discovery checkpoint for
 * each newly supported positive relationship.
 */
class RoomPatternsAnalysisRepository(
    private val entryRepository: EntryRepository,
    private val checkpointDao: AnalysisCheckpointDao,
    private val policy: PatternsAnalysisPolicy,
    private val clock: Clock,
    private val currentZoneProvider: () -> ZoneId,
    private val calendarChanges: Flow<Unit>,
    private val commonOccurrenceWeights: Flow<CommonOccurrenceCandidateWeights>,
    computationDispatcher: CoroutineDispatcher,
    private val analyze: suspend (List<SynchronicityEntry>, List<PatternDiscoveryCheckpoint>, String, CommonOccurrenceCandidateWeights) -> PatternsSnapshot,
) : PatternsAnalysisRepository {
    /**
     * The shared state flow runs its upstream in this scope, so analysis executes on
     * computationDispatcher, and the SupervisorJob keeps one failed child from cancelling the
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + computationDispatcher)
    /**
     * Only changes of this value matter. Each retry stores a new number, which a StateFlow does
     * not conflate away, so combine emits again with unchanged entries and weights and the
     * analysis reruns.
     */
    private val retries = MutableStateFlow(0)

    /**
     * combine emits only after every source has emitted once, hence the onStart on
     * calendarChanges. transformLatest cancels a run still in progress when newer inputs arrive. A
     * replay expiration of 0 drops the cached state as soon as sharing stops, so a collector
     * arriving after that sees Loading first.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val state: Flow<PatternsAnalysisState> = combine(
        entryRepository.observeAllForAnalysis(),
        commonOccurrenceWeights,
        calendarChanges.onStart { emit(Unit) },
        retries,
    ) { entries, weights, _, _ -> entries to weights }
        .transformLatest { (entries, weights) -> emit(run(entries, weights)) }
        .onStart { emit(PatternsAnalysisState.Loading) }
        .shareIn(scope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS, 0), replay = 1)

    override fun observeState(): Flow<PatternsAnalysisState> = state

    /** Computed from the current entries and weights, so a shared value cached before a change never answers. */
    override suspend fun latestSnapshot(): PatternsSnapshot =
        when (val current = run(entryRepository.observeAllForAnalysis().first(), commonOccurrenceWeights.first())) {
            is PatternsAnalysisState.Content -> current.snapshot
            is PatternsAnalysisState.Error -> throw current.cause
            // run returns only Content or Error, so this branch exists just to make the when
            // exhaustive.
            PatternsAnalysisState.Loading -> error("Unreachable")
        }

    override fun retry() {
        retries.value += 1
    }

    private suspend fun run(entries: List<SynchronicityEntry>, weights: CommonOccurrenceCandidateWeights): PatternsAnalysisState =
        try {
            // The zone is read from the provider on every run, so a zone change alters the source
            // version even when the entries are unchanged.
            val sourceVersion = sourceVersion(entries, currentZoneProvider())
            // These are read before analyze, so the engine sees earlier discoveries. toCheckpoint
            // throws IllegalArgumentException for an unknown type key, and the catch below turns
            // that into Error.
            val checkpoints = checkpointDao.getAll().map { it.toCheckpoint() }
            val snapshot = analyze(entries, checkpoints, sourceVersion, weights)
            // These are the canonical keys already stored; a pattern whose key is in this set is
            // not inserted again.
            val known = checkpoints.mapTo(HashSet()) { it.canonicalKey }
            val discovered = snapshot.patterns.filter { pattern ->
                val metrics = pattern.metrics
                // A missing lift or expected count defaults to 0.0 and so fails the filter. This
                // also guarantees that the requireNotNull calls and the division below see
                // non-null values and a positive divisor.
                pattern.kind == PatternKind.Relationship && pattern.chanceTestable &&
                    pattern.canonicalKey !in known && pattern.stage >= EvidenceStage.Supported &&
                    metrics.fdrAdjustedProbability != null && (metrics.lift ?: 0.0) > 1.0 &&
                    (metrics.expectedCount ?: 0.0) > 0.0
            }.map { pattern ->
                val metrics = pattern.metrics
                val expected = requireNotNull(metrics.expectedCount)
                // lift is recomputed as observed over expected rather than copied; for example, 6
                // observed against 2.0 expected stores 3.0. All rows from one run share the
                // snapshot's generation time, entry count and source version.
                AnalysisDiscoveryCheckpointEntity(
                    patternId = pattern.id,
                    patternKey = pattern.canonicalKey,
                    patternTypeKey = pattern.kind.storageKey,
                    discoveredAtEpochMs = snapshot.generatedAt.toEpochMilli(),
                    trainingEntryCount = snapshot.entryCount,
                    sourceVersion = snapshot.sourceVersion,
                    observedCount = metrics.observedCount,
                    expectedCount = expected,
                    lift = metrics.observedCount / expected,
                    effectSize = metrics.effectSize,
                    adjustedProbability = requireNotNull(metrics.fdrAdjustedProbability),
                    robustnessScore = metrics.robustness,
                    recurrenceSpanDays = metrics.recurrenceSpanDays.toInt(),
                )
            }
            // Skipped when nothing is new, so a run without discoveries does no write.
            if (discovered.isNotEmpty()) checkpointDao.insertIfAbsent(discovered)
            PatternsAnalysisState.Content(snapshot)
        } catch (error: PatternsAnalysisException) {
            // Only these two exception types become Error. Anything else, including the
            // cancellation that transformLatest uses, propagates out of run.
            PatternsAnalysisState.Error(error)
        } catch (error: IllegalArgumentException) {
            PatternsAnalysisState.Error(error)
        }

    /** Digest of the entry ids and edit times, the zone and the policy: equal inputs, equal seeds. */
    private fun sourceVersion(entries: List<SynchronicityEntry>, zone: ZoneId): String {
        // Sorting makes the digest independent of entry order, and the postfix is added even to an
        // empty list. For example, entry a modified at 1000 ms and entry b at 2000 ms give the
        // lines a@1000, b@2000, zone=UTC and policy= followed by the policy version.
        val material = entries.map { "${it.id}@${it.modifiedAt.toEpochMilli()}" }.sorted()
            .joinToString("\n", postfix = "\nzone=${zone.id}\npolicy=${policy.policyVersion}")
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
        // string that changes whenever any entry's modifiedAt changes.
        return MessageDigest.getInstance("SHA-256").digest(material.toByteArray(StandardCharsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    private companion object {
        /**
         * Sharing keeps its upstream running this long after the last collector leaves, so a
         * collector that returns within five seconds reuses the current computation.
         */
        const val STOP_TIMEOUT_MS = 5_000L
    }
}

/** IllegalArgumentException for a type key that names no pattern kind. */
internal fun AnalysisDiscoveryCheckpointEntity.toCheckpoint() = PatternDiscoveryCheckpoint(
    patternId = patternId,
    canonicalKey = patternKey,
    kind = PatternKind.entries.firstOrNull { it.storageKey == patternTypeKey }
        ?: throw IllegalArgumentException("Unknown pattern type key $patternTypeKey"),
    discoveredAt = Instant.ofEpochMilli(discoveredAtEpochMs),
    sourceVersion = sourceVersion,
    historicalObservedCount = observedCount,
    historicalExpectedCount = expectedCount,
    historicalLift = lift,
    trainingEntryCount = trainingEntryCount,
    effectSize = effectSize,
    adjustedProbability = adjustedProbability,
    robustnessScore = robustnessScore,
    recurrenceSpanDays = recurrenceSpanDays.toLong(),
)
