/*
 * Keeps one common-occurrence result row per entry, recomputes stale rows, and turns the rows into
 * observable state. `invalidations` merges entry changes, semantic-service changes and retry
 * requests; the coordinator collects it and calls `reanalyzeStale`. That call fully analyses
 * entries whose rows are missing, outdated or forced, and only rescores the source exposure of
 * rows whose source history changed. The observe methods treat a row as usable only when
 * `isCurrentFor` holds for its entry. `retry` works through the shared `forcedEntryIds` set and
 * the retry flow.
 */
package com.dalvano.app.data.analysis

import com.dalvano.app.core.analysis.commonoccurrence.CommonOccurrenceAnalysisRepository
import com.dalvano.app.core.analysis.commonoccurrence.CommonOccurrenceAnalyzer
import com.dalvano.app.core.analysis.commonoccurrence.CommonOccurrenceCandidateWeights
import com.dalvano.app.core.analysis.commonoccurrence.CommonOccurrenceClassification
import com.dalvano.app.core.analysis.commonoccurrence.CommonOccurrenceConfig
import com.dalvano.app.core.analysis.commonoccurrence.CommonOccurrenceFactor
import com.dalvano.app.core.analysis.commonoccurrence.CommonOccurrenceInformationValue
import com.dalvano.app.core.analysis.commonoccurrence.CommonOccurrenceResult
import com.dalvano.app.core.analysis.commonoccurrence.ComponentScore
import com.dalvano.app.core.analysis.commonoccurrence.EntryCommonOccurrenceState
import com.dalvano.app.core.analysis.commonoccurrence.EverydayExposureSummary
import com.dalvano.app.core.analysis.commonoccurrence.ObservedSource
import com.dalvano.app.core.analysis.commonoccurrence.SemanticClassifier
import com.dalvano.app.core.analysis.commonoccurrence.SourceExposureAnalyzer
import com.dalvano.app.core.analysis.commonoccurrence.commonOccurrenceFingerprint
import com.dalvano.app.core.analysis.commonoccurrence.sourceContext
import com.dalvano.app.core.analysis.commonoccurrence.sourceHistoryVersion
import com.dalvano.app.core.model.SynchronicityEntry
import com.dalvano.app.data.local.CommonOccurrenceAnalysisDao
import com.dalvano.app.data.local.entity.CommonOccurrenceAnalysisEntity
import com.dalvano.app.data.repository.EntryRepository
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

/**
 * Common-occurrence results in common_occurrence_analyses. The analyzer is built only inside
 * [reanalyzeStale], which the coordinator runs off the main thread.
 */
class RoomCommonOccurrenceAnalysisRepository(
    private val entryRepository: EntryRepository,
    private val dao: CommonOccurrenceAnalysisDao,
    private val analyzerProvider: () -> CommonOccurrenceAnalyzer,
    private val config: CommonOccurrenceConfig,
    private val sourceExposureAnalyzer: SourceExposureAnalyzer,
    private val semanticClassifier: SemanticClassifier,
) : CommonOccurrenceAnalysisRepository {
    /**
     * The single buffer slot lets `retry` emit without waiting for a slow collector. With no
     * collector, an emission is dropped.
     */
    private val retryRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * A concurrent set, because `retry` adds ids while a reanalysis run removes them.
     */
    private val forcedEntryIds = ConcurrentHashMap.newKeySet<String>()

    /** Entry changes, semantic service changes and retries; the first two emit at once. */
    val invalidations: Flow<Unit> = merge(
        entryRepository.observeAllForAnalysis().map { },
        semanticClassifier.serviceState.map { },
        retryRequests,
    ).conflate()

    /**
     * Analyses every entry without a current row: no row, a changed fingerprint, another analyzer
     * or dataset version, or a retry. Rows whose only change is the source history get a new
     * source exposure from [SourceExposureAnalyzer.analyzeAll] and keep their other components.
     */
    suspend fun reanalyzeStale() {
        // Takes one snapshot of the entries, so the whole run works on a consistent list.
        val entries = entryRepository.observeAllForAnalysis().first()
        // With no entries, nothing is read or written and the analyzer is never built.
        if (entries.isEmpty()) return
        val rows = dao.getAll().associateBy { it.entryId }
        // The history covers every entry, so a change to any entry's source context changes
        // `historyVersion`.
        val history = entries.map { ObservedSource(it.id, it.sourceContext()) }
        val historyVersion = sourceHistoryVersion(history)
        // Both are lazy, so exposures are computed only when some row needs a rescore, and the
        // analyzer is built only when an entry needs full analysis.
        val exposures by lazy { sourceExposureAnalyzer.analyzeAll(history) }
        val analyzer by lazy(analyzerProvider)
        for (entry in entries) {
            val row = rows[entry.id]
            // Removing the id marks the retry as handled, whichever branch the entry then takes.
            val forced = forcedEntryIds.remove(entry.id)
            val result = when {
                // A forced entry, a missing row or an outdated row gets a full analysis against
                // the whole history.
                forced || row == null || !row.isCurrentFor(entry) -> analyzer.analyze(entry, history)
                // The row is current, but the source history changed, so only the source exposure
                // is recomputed.
                row.sourceHistoryVersion != historyVersion ->
                    analyzer.rescore(row.toResult(), exposures.getValue(entry.id), historyVersion)
                else -> continue
            }
            // Each row is written separately, so rows already saved in this run stay saved if a
            // later one fails.
            try {
                dao.upsert(result.toEntity())
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The entry was deleted meanwhile (foreign key); the next invalidation skips it.
                if (entryRepository.get(entry.id) != null) throw error
            }
        }
    }

    /**
     * Collected into a set, so duplicate ids collapse.
     */
    override fun observeSemanticModelEntryIds(): Flow<Set<String>> =
        dao.observeSemanticModelEntryIds().map { it.toSet() }

    /**
     * Weight is 1 - score/100, floored at the configured minimum. For example, score 80 gives 0.2
     * unless the minimum is higher, and score 100 always gives the minimum. A row with no score
     * weighs 1.0.
     */
    override fun observeCandidateWeights(): Flow<CommonOccurrenceCandidateWeights> =
        dao.observeAll().map { rows ->
            CommonOccurrenceCandidateWeights(
                rows.associate { row ->
                    row.entryId to (row.commonOccurrenceScore?.let { (1.0 - it / 100.0).coerceAtLeast(config.minimumCandidateWeight) } ?: 1.0)
                }
            )
        }

    /**
     * `combine` emits only after both flows have emitted once.
     */
    override fun observeEntryState(entryId: String): Flow<EntryCommonOccurrenceState> =
        combine(entryRepository.observeAllForAnalysis(), dao.observeByEntryId(entryId)) { entries, row ->
            val entry = entries.firstOrNull { it.id == entryId }
            when {
                // An entry absent from the list is reported as unavailable, whether or not it
                // still has a row.
                entry == null -> EntryCommonOccurrenceState.Unavailable
                // A stale row reads as Loading until reanalysis rewrites it.
                row == null || !row.isCurrentFor(entry) -> EntryCommonOccurrenceState.Loading
                else -> EntryCommonOccurrenceState.Content(row.toResult())
            }
        }.catch { error ->
            if (error is CancellationException) throw error
            // `catch` ends the flow after emitting Error, so the state stays at Error until the
            // flow is collected again.
            emit(EntryCommonOccurrenceState.Error)
        }

    /**
     * The id is added before the emission, so the run the emission triggers sees it.
     */
    override suspend fun retry(entryId: String) {
        forcedEntryIds += entryId
        // If the emission is dropped, the id stays in the set and is forced the next time a run
        // visits that entry.
        retryRequests.emit(Unit)
    }

    /** Over the entries within the configured window before the newest entry. */
    override fun observeEverydayExposureSummary(): Flow<EverydayExposureSummary?> =
        combine(entryRepository.observeAllForAnalysis(), dao.observeAll()) { entries, rows ->
            val newest = entries.maxOfOrNull { it.eventAt } ?: return@combine null
            // The bound is strict. For example, with a 7-day window, an entry exactly 7 days
            // before the newest one is left out.
            val recent = entries.filter { it.eventAt > newest.minus(config.everydayExposureWindow) }
            val rowsById = rows.associateBy { it.entryId }
            // Recent entries without a current row are left out of the counts.
            val analyzed = recent.mapNotNull { entry -> rowsById[entry.id]?.takeIf { it.isCurrentFor(entry) }?.toResult() }
            // Below the configured minimum of current analyses there is no summary.
            if (analyzed.size < config.everydayExposureMinimumAnalyzed) return@combine null
            fun count(factor: CommonOccurrenceFactor) = analyzed.count { factor in it.factors }
            // The percentage is the share of HIGH and VERY_HIGH results, rounded; for example, 3
            // of 7 gives 42.86, which rounds to 43.
            EverydayExposureSummary(
                percentage = (100.0 * analyzed.count {
                    it.classification == CommonOccurrenceClassification.VERY_HIGH ||
                        it.classification == CommonOccurrenceClassification.HIGH
                } / analyzed.size).roundToInt(),
                analyzedCount = analyzed.size,
                recentEntryCount = recent.size,
                commonWordCount = count(CommonOccurrenceFactor.COMMON_WORD),
                highOpportunityCount = count(CommonOccurrenceFactor.FREQUENT_OPPORTUNITY),
                strongSemanticRelationshipCount = count(CommonOccurrenceFactor.STRONG_NATURAL_ASSOCIATION),
                familiarWitnessCount = count(CommonOccurrenceFactor.FAMILIAR_WITNESS),
            )
        }

    /**
     * The source history version is not part of this check; `reanalyzeStale` handles that
     * difference by rescoring.
     */
    private fun CommonOccurrenceAnalysisEntity.isCurrentFor(entry: SynchronicityEntry): Boolean =
        fingerprint == commonOccurrenceFingerprint(entry) &&
            analyzerVersion == config.analyzerVersion &&
            datasetVersion == config.datasetVersion
}

/**
 * `toEntity` joins the factor keys with this separator and `toResult` splits on it.
 */
private const val FACTOR_SEPARATOR = ","

/**
 * `analyzedAt` is stored as epoch milliseconds, so any sub-millisecond part does not survive a
 * round trip. An empty factor list is stored as "", which `toResult` splits into one empty key
 * that matches no factor and is dropped.
 */
internal fun CommonOccurrenceResult.toEntity() = CommonOccurrenceAnalysisEntity(
    entryId = entryId,
    commonOccurrenceScore = commonOccurrenceScore,
    wordCommonnessScore = wordCommonness.value,
    wordCommonnessConfidence = wordCommonness.confidence,
    opportunityScore = opportunity.value,
    opportunityConfidence = opportunity.confidence,
    semanticDependenceScore = semanticDependence.value,
    semanticDependenceConfidence = semanticDependence.confidence,
    sourceExposureScore = sourceExposure.value,
    sourceExposureConfidence = sourceExposure.confidence,
    analysisConfidence = analysisConfidence,
    classificationKey = classification.storageKey,
    informationValueKey = informationValue.storageKey,
    explanation = explanation,
    factorKeys = factors.joinToString(FACTOR_SEPARATOR) { it.storageKey },
    analyzerVersion = analyzerVersion,
    datasetVersion = datasetVersion,
    modelVersion = modelVersion,
    usedSemanticModel = usedSemanticModel,
    fingerprint = fingerprint,
    sourceHistoryVersion = sourceHistoryVersion,
    analyzedAtEpochMs = analyzedAt.toEpochMilli(),
)

/** Unknown stored keys read as INSUFFICIENT_CONTEXT / UNKNOWN and unknown factors are dropped. */
internal fun CommonOccurrenceAnalysisEntity.toResult() = CommonOccurrenceResult(
    entryId = entryId,
    commonOccurrenceScore = commonOccurrenceScore,
    wordCommonness = ComponentScore(wordCommonnessScore, wordCommonnessConfidence),
    opportunity = ComponentScore(opportunityScore, opportunityConfidence),
    semanticDependence = ComponentScore(semanticDependenceScore, semanticDependenceConfidence),
    sourceExposure = ComponentScore(sourceExposureScore, sourceExposureConfidence),
    analysisConfidence = analysisConfidence,
    classification = CommonOccurrenceClassification.entries.firstOrNull { it.storageKey == classificationKey }
        ?: CommonOccurrenceClassification.INSUFFICIENT_CONTEXT,
    informationValue = CommonOccurrenceInformationValue.entries.firstOrNull { it.storageKey == informationValueKey }
        ?: CommonOccurrenceInformationValue.UNKNOWN,
    explanation = explanation,
    factors = factorKeys.split(FACTOR_SEPARATOR).mapNotNull { key -> CommonOccurrenceFactor.entries.firstOrNull { it.storageKey == key } },
    analyzerVersion = analyzerVersion,
    datasetVersion = datasetVersion,
    modelVersion = modelVersion,
    usedSemanticModel = usedSemanticModel,
    fingerprint = fingerprint,
    sourceHistoryVersion = sourceHistoryVersion,
    analyzedAt = Instant.ofEpochMilli(analyzedAtEpochMs),
)
