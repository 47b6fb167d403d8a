/*
 * Turns a list of entries and saved discovery checkpoints into one ranked PatternsSnapshot.
 * analyze copies and validates the inputs, then runs analyzeSnapshot on the injected dispatcher.
 * analyzeSnapshot sorts and feature-extracts the entries and builds one category display-name map.
 * It then adds descriptive, attention-effect, temporal, relationship, trend, anomaly and sequence
 * candidates to one list, as far as the policy's capability for the entry count allows, and
 * PatternRanker orders that list. Relationship candidates pass through two seeded permutation
 * rounds and an adjustment over a family of hypotheses, then optional robustness analysis and
 * checkpoint validation. Cancellation is checked between stages and inside loops.
 */
package com.dalvano.app.core.analysis.patterns

import com.dalvano.app.core.analysis.commonoccurrence.CommonOccurrenceCandidateWeights
import com.dalvano.app.core.model.SynchronicityEntry
import com.dalvano.app.core.model.isRatedSignificance
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Clock
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * generatedAt comes from clock, and the zone from analysisZoneProvider, each read once per
 * analysis, so every stage shares one "now" and one zone. All heavy work runs on dispatcher.
 */
class PatternsAnalysisEngine(
    private val clock: Clock,
    private val analysisZoneProvider: () -> ZoneId,
    private val policy: PatternsAnalysisPolicy,
    private val dispatcher: CoroutineDispatcher
) {
    /**
     * Copying and validation run on the caller's context, outside the try block. Invalid input
     * therefore fails with the IllegalArgumentException from require, not with
     * PatternsAnalysisException.
     */
    suspend fun analyze(
        entries: List<SynchronicityEntry>,
        checkpoints: List<PatternDiscoveryCheckpoint>,
        sourceVersion: String,
        candidateWeights: CommonOccurrenceCandidateWeights = CommonOccurrenceCandidateWeights.neutral()
    ): PatternsSnapshot {
        // The copies are taken first, so later changes by the caller to the original lists cannot
        // alter what is validated or analyzed. snapshot also checks cancellation for each element.
        val stableEntries = entries.snapshot()
        val stableCheckpoints = checkpoints.snapshot()
        validateInputs(stableEntries, stableCheckpoints, sourceVersion)
        return try {
            withContext(dispatcher) {
                analyzeSnapshot(
                    stableEntries,
                    stableCheckpoints,
                    sourceVersion,
                    candidateWeights
                )
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown as is, so the coroutine machinery still sees it; otherwise
            // the Throwable branch below would wrap it.
            throw error
        } catch (error: Throwable) {
            // Any other failure from analysis or ranking reaches the caller wrapped in
            // PatternsAnalysisException. This includes a getValue or requireNotNull miss deep
            // inside a stage.
            throw PatternsAnalysisException(error)
        }
    }
    /**
     * Rejects the whole run before any analysis starts. The rules are: non-blank sourceVersion,
     * unique non-blank entry IDs and checkpoint IDs and keys, and checkpoint IDs consistent with
     * kind and key. Relationship checkpoints also need a parseable key, positive expected count
     * and lift, and a stored lift that agrees with observed divided by expected.
     */
    private fun validateInputs(
        entries: List<SynchronicityEntry>,
        checkpoints: List<PatternDiscoveryCheckpoint>,
        sourceVersion: String
    ) {
        require(sourceVersion.isNotBlank()) {
            "Source version must not be blank"
        }
        requireUniqueNonBlank("Entry ID", entries.map { it.id })
        requireUniqueNonBlank("Checkpoint pattern ID", checkpoints.map { it.patternId })
        // Canonical keys must be unique because analyzeSnapshot indexes checkpoints with
        // associateBy on this key. A duplicate would otherwise silently drop one checkpoint.
        requireUniqueNonBlank("Checkpoint canonical key", checkpoints.map { it.canonicalKey })
        checkpoints.forEach { checkpoint ->
            require(checkpoint.patternId == stablePatternId(checkpoint.kind, checkpoint.canonicalKey)) {
                "Checkpoint pattern ID must match its kind and canonical key"
            }
            if (checkpoint.kind == PatternKind.Relationship) {
                // The parsed value is not used. The call matters only for any exception it raises
                // on a key it cannot parse.
                parseCanonicalRelationshipIdentity(checkpoint.canonicalKey)
                require(checkpoint.historicalExpectedCount > 0.0) {
                    "Relationship checkpoint expected count must be positive"
                }
                require(checkpoint.historicalLift > 0.0) {
                    "Relationship checkpoint lift must be positive"
                }
                // Expected count was just required to be positive, so this division cannot be by
                // zero. It can still overflow to infinity for a tiny expected count, or give NaN
                // for a NaN observed count, hence the finiteness check.
                val recomputedLift = checkpoint.historicalObservedCount / checkpoint.historicalExpectedCount
                require(recomputedLift.isFinite()) {
                    "Relationship checkpoint lift must be finite"
                }
                // The tolerance is relative, 1e-12 of the larger lift, with a floor of 1.0 so
                // small lifts get an absolute bound of 1e-12. Example: recomputed 2.5 against
                // stored 2.5000000000001 differ by 1e-13, which is within 2.5e-12, so it passes. A
                // stored 2.50001 fails.
                val tolerance =
                    maxOf(1.0, maxOf(abs(recomputedLift), abs(checkpoint.historicalLift))) * 0.000_000_000_001
                require(abs(recomputedLift - checkpoint.historicalLift) <= tolerance) {
                    "Relationship checkpoint lift must match its historical counts"
                }
            }
        }
    }

    /**
     * Runs every stage on already validated copies. The order matters: display names must exist
     * before any candidate is labelled, the descriptive results feed the attention-effect stage,
     * and the top burst's entries feed relationship robustness.
     */
    private suspend fun analyzeSnapshot(
        snapshotEntries: List<SynchronicityEntry>,
        checkpoints: List<PatternDiscoveryCheckpoint>,
        sourceVersion: String,
        candidateWeights: CommonOccurrenceCandidateWeights
    ): PatternsSnapshot {
        coroutineContext.ensureActive()
        // This single instant serves as the snapshot time, as the temporal analyzers' fixed clock,
        // and as observedThrough for prospective validation.
        val generatedAt = clock.instant()
        val zone = analysisZoneProvider()
        // sortedBy is stable, so entries with equal eventAt keep their input order. This order
        // also fixes auditEntryIds.
        val sortedEntries = snapshotEntries.sortedBy { it.eventAt }
        coroutineContext.ensureActive()
        val extractor = AnalysisEntryFeatureExtractor()
        val entries = sortedEntries.mapIndexed { index, entry ->
            if (index % CANCELLATION_CHECK_INTERVAL == 0) coroutineContext.ensureActive()
            extractor.extract(entry)
        }
        coroutineContext.ensureActive()
        // The map is built once and shared by every label step below. Each category key maps to
        // the first label seen in time order.
        val displayNames = entries.analysisDisplayNames(coroutineContext::ensureActive)
        // Each block below runs only when the capability compares at or above its own threshold.
        val capability = policy.capabilityFor(entries.size)
        val patternCandidates = mutableListOf<RankablePatternCandidate>()

        // The descriptive results are kept in their own list as well as added to
        // patternCandidates, because the attention-effect stage filters them again.
        val descriptiveCandidates = if (capability >= AnalysisCapability.Descriptive) {
            coroutineContext.ensureActive()
            DescriptiveAnalyzers(
                policy = policy,
                cancellationCheck = coroutineContext::ensureActive
            ).analyze(entries).also { candidates ->
                candidates.forEachIndexed { index, candidate ->
                    if (index % CANCELLATION_CHECK_INTERVAL == 0) coroutineContext.ensureActive()
                    // Non-theme candidates always keep their own ceiling. A recurring theme whose
                    // weighted effective support is below associationMinimumOccurrences is still
                    // reported, but its stage is capped at Observed.
                    val qualifiesAsEmerging = candidate.section != PatternSection.RecurringThemes ||
                        candidateWeights.effectiveSupport(candidate.supportingEntryIds) >=
                        policy.associationMinimumOccurrences
                    // Descriptive candidates are never permutation tested, so chanceTestable is
                    // false.
                    patternCandidates += candidate.toRankable(
                        displayLabel = candidate.userFacingCandidateLabel(displayNames),
                        chanceTestable = false,
                        stageCeiling = if (qualifiesAsEmerging) {
                            candidate.stageCeiling
                        } else {
                            EvidenceStage.Observed
                        }
                    )
                }
            }
        } else {
            emptyList()
        }

        if (capability >= AnalysisCapability.Relationships) {
            coroutineContext.ensureActive()
            patternCandidates += AttentionEffectAnalyzer(
                policy = policy,
                cancellationCheck = coroutineContext::ensureActive
            ).analyze(
                entries = entries,
                recurringThemeCandidates = descriptiveCandidates.filter {
                    // Only recurring themes that pass the same weighted support bar as above are
                    // handed to the attention-effect analyzer.
                    it.section == PatternSection.RecurringThemes &&
                        candidateWeights.effectiveSupport(it.supportingEntryIds) >=
                        policy.associationMinimumOccurrences
                },
                generatedAt = generatedAt
            ).mapIndexed { index, candidate ->
                if (index % CANCELLATION_CHECK_INTERVAL == 0) coroutineContext.ensureActive()
                candidate.toRankable(
                    displayLabel = candidate.userFacingCandidateLabel(displayNames),
                    chanceTestable = false
                )
            }
        }

        if (capability >= AnalysisCapability.Preliminary) {
            coroutineContext.ensureActive()
            // The temporal analyzers get a clock fixed at generatedAt, so their "now" matches the
            // snapshot time exactly.
            val temporalResult = TemporalAnalyzers(
                clock = Clock.fixed(generatedAt, zone),
                zone = zone,
                policy = policy,
                cancellationCheck = coroutineContext::ensureActive
            ).analyze(entries)
            patternCandidates += temporalResult.temporalCandidates.mapIndexed { index, candidate ->
                if (index % CANCELLATION_CHECK_INTERVAL == 0) coroutineContext.ensureActive()
                candidate.toRankable(
                    displayLabel = candidate.userFacingCandidateLabel(displayNames),
                    chanceTestable = false
                )
            }
            patternCandidates += temporalResult.bursts.mapIndexed { index, candidate ->
                if (index % CANCELLATION_CHECK_INTERVAL == 0) coroutineContext.ensureActive()
                candidate.toRankable()
            }
            // Picks one burst: the most observed entries first, then the higher lift (a null lift
            // counts as 0), then the alphabetically first key. The result is null when there are
            // no bursts, and its entry IDs go to relationship robustness preparation.
            val highestRankedBurstEntryIds = temporalResult.bursts
                .sortedWith(
                    compareByDescending<BurstCandidate> { it.metrics.observedCount }
                        .thenByDescending { it.metrics.lift ?: 0.0 }
                        .thenBy { it.canonicalKey }
                )
                .firstOrNull()
                ?.supportingEntryIds
                ?.toSet()

            // At Preliminary, relationships are always found. The permutation test runs only at
            // Relationships capability and robustness only at Robust, both decided by the same
            // capability value.
            patternCandidates += relationshipCandidates(
                entries = entries,
                observedThrough = generatedAt,
                runPermutationTest = capability >= AnalysisCapability.Relationships,
                runRobustnessAnalysis = capability >= AnalysisCapability.Robust,
                sourceVersion = sourceVersion,
                checkpointsByKey = checkpoints.associateBy { it.canonicalKey },
                burstSupportEntryIds = highestRankedBurstEntryIds,
                displayNames = displayNames,
                candidateWeights = candidateWeights
            )

            if (capability >= AnalysisCapability.Robust) {
                // Entry IDs were validated as unique, so no entry overwrites another here. The
                // trend, anomaly and sequence conversions look up evidence through this map with
                // getValue.
                val entriesById = mutableMapOf<String, AnalysisEntry>()
                entries.forEachIndexed { index, entry ->
                    if (index % CANCELLATION_CHECK_INTERVAL == 0) coroutineContext.ensureActive()
                    entriesById[entry.entryId] = entry
                }
                // Trends, anomalies and sequences are computed for every Preliminary run but
                // turned into candidates only at Robust.
                patternCandidates += temporalResult.trends.mapIndexed { index, candidate ->
                    if (index % CANCELLATION_CHECK_INTERVAL == 0) coroutineContext.ensureActive()
                    candidate.toRankable(entriesById, displayNames)
                }
                patternCandidates += temporalResult.anomalies.mapIndexed { index, candidate ->
                    if (index % CANCELLATION_CHECK_INTERVAL == 0) coroutineContext.ensureActive()
                    candidate.toRankable(entriesById, entries.size)
                }
                patternCandidates += temporalResult.sequences.mapIndexed { index, candidate ->
                    if (index % CANCELLATION_CHECK_INTERVAL == 0) coroutineContext.ensureActive()
                    candidate.toRankable(entriesById, displayNames)
                }
            }
        }

        coroutineContext.ensureActive()
        val ranked = PatternRanker(
            policy = policy,
            cancellationCheck = coroutineContext::ensureActive
        ).rank(patternCandidates)
        // Indexes ranked patterns by ID so each insight can find its pattern. getValue throws if
        // an insight names a pattern the ranker did not return.
        val patternsById = mutableMapOf<String, Pattern>()
        ranked.patterns.forEachIndexed { index, pattern ->
            if (index % CANCELLATION_CHECK_INTERVAL == 0) coroutineContext.ensureActive()
            patternsById[pattern.id] = pattern
        }
        val insights = mutableListOf<Insight>()
        ranked.insights.forEachIndexed { index, insight ->
            if (index % CANCELLATION_CHECK_INTERVAL == 0) coroutineContext.ensureActive()
            val pattern = patternsById.getValue(insight.patternId)
            // Relationship insights are kept only for positive associations.
            if (pattern.kind == PatternKind.Relationship && (pattern.metrics.lift ?: 0.0) <= 1.0) {
                return@forEachIndexed
            }
            insights += insight
        }
        // Audit IDs follow the eventAt order of sortedEntries, not the caller's input order.
        val auditEntryIds = mutableListOf<String>()
        sortedEntries.forEachIndexed { index, entry ->
            if (index % CANCELLATION_CHECK_INTERVAL == 0) coroutineContext.ensureActive()
            auditEntryIds += entry.id
        }
        return PatternsSnapshot(
            generatedAt,
            sortedEntries.size,
            sourceVersion,
            policy,
            ranked.patterns,
            insights,
            auditEntryIds
        )
    }

    /**
     * Maps a normalized category key to the label shown to users. Trigger and matching categories
     * share one map, so equal keys share one label.
     */
    private data class AnalysisDisplayNames(
        val category: Map<String, String>
    )

    /**
     * Finds trigger→matching pairs with enough support and, when asked, tests them by permutation.
     * The routine round covers every pair. A confirmation round with its own seed reruns the
     * strongest pairs. The two adjustments both use the count of supported trigger categories
     * times supported matching categories as the family size.
     */
    private suspend fun relationshipCandidates(
        entries: List<AnalysisEntry>,
        observedThrough: Instant,
        runPermutationTest: Boolean,
        runRobustnessAnalysis: Boolean,
        sourceVersion: String,
        checkpointsByKey: Map<String, PatternDiscoveryCheckpoint>,
        burstSupportEntryIds: Set<String>?,
        displayNames: AnalysisDisplayNames,
        candidateWeights: CommonOccurrenceCandidateWeights
    ): List<RankablePatternCandidate> {
        /**
         * observedRelationships already drops pairs below the raw count minimum. This second
         * filter applies the same minimum to the weighted effective support.
         */
        val observed = observedRelationships(entries, displayNames).filter { relationship ->
            candidateWeights.effectiveSupport(relationship.supportingEntryIds) >=
                policy.associationMinimumOccurrences
        }
        if (observed.isEmpty()) return emptyList()
        /**
         * Without a permutation test, no probabilities are attached. Robustness and burst input
         * are switched off, but checkpoints are still validated.
         */
        if (!runPermutationTest) {
            return enhanceRelationships(
                relationships = observed,
                observedThrough = observedThrough,
                entries = entries,
                runRobustnessAnalysis = false,
                checkpointsByKey = checkpointsByKey,
                burstSupportEntryIds = null,
                chanceTestable = false
            )
        }

        /**
         * Sorted distinct keys give each category an index that does not depend on entry order.
         */
        val triggerKeys = entries.map { it.triggerCategory.normalizedKey }.distinct().sorted()
        val matchingKeys = entries.map { it.matchingCategory.normalizedKey }.distinct().sorted()
        val triggerIndices = triggerKeys.withIndex().associate { (index, key) -> key to index }
        val matchingIndices = matchingKeys.withIndex().associate { (index, key) -> key to index }
        /**
         * Ordering by entryId makes the assignment arrays, and so the seeded permutations,
         * independent of eventAt ties or input order.
         */
        val stableEntries = entries.sortedBy { it.entryId }
        val journalScheme = JournalPermutationScheme.forEntries(stableEntries)
        /**
         * Counts categories that alone reach the minimum, whether or not they form an observed
         * pair. Example: 4 such trigger and 3 such matching categories make a family of 12, even
         * if only 2 pairs are tested. The Long factor keeps the product from overflowing Int.
         */
        val supportedTriggerCount = stableEntries
            .groupingBy { it.triggerCategory.normalizedKey }
            .eachCount()
            .count { (_, count) -> count >= policy.associationMinimumOccurrences }
            .toLong()
        val supportedMatchingCount = stableEntries
            .groupingBy { it.matchingCategory.normalizedKey }
            .eachCount()
            .count { (_, count) -> count >= policy.associationMinimumOccurrences }
        val familySize = supportedMatchingCount * supportedTriggerCount
        /**
         * Position i holds the trigger index of the i-th entry in entryId order. The matching
         * array below is built the same way.
         */
        val stableTriggerIndices = IntArray(stableEntries.size) { index ->
            triggerIndices.getValue(stableEntries[index].triggerCategory.normalizedKey)
        }
        val stableMatchingIndices = IntArray(stableEntries.size) { index ->
            matchingIndices.getValue(stableEntries[index].matchingCategory.normalizedKey)
        }
        val observedHypotheses = observedRelationshipHypotheses(
            identities = observed.map(RelationshipCandidate::identity),
            triggerIndices = triggerIndices,
            matchingIndices = matchingIndices
        )
        val hypothesesByKey = observedHypotheses.associateBy { it.id }
        /**
         * The context is captured once so ensureActive can be passed as a plain function reference
         * to the test code.
         */
        val context = coroutineContext
        /**
         * The seed depends only on the policy version, this round's domain and sourceVersion. The
         * same data version and policy therefore reproduce the same probabilities.
         */
        val initialResults = seededPermutationTest(
            triggerAssignments = stableTriggerIndices,
            matchingAssignments = stableMatchingIndices,
            hypotheses = observedHypotheses,
            minimumSupport = policy.associationMinimumOccurrences,
            permutationCount = policy.routinePermutationCount,
            seed = stableSeed(sourceVersion, ROUTINE_PERMUTATION_DOMAIN),
            checkCancelled = context::ensureActive,
            journalScheme = journalScheme
        )
        /**
         * The raw probabilities are adjusted against familySize, not against the number of pairs
         * actually tested.
         */
        val adjustedP = benjaminiHochberg(
            initialResults.map(PermutationTestResult::rawProbability),
            totalHypothesisCount = familySize
        )
        /**
         * Results are keyed by hypothesis ID. The getValue calls below rely on these IDs equalling
         * each relationship's canonicalCheckpointKey.
         */
        val testedByKey = initialResults.mapIndexed { index, result ->
            result.hypothesisId to TestedRelationship(result, adjustedP[index])
        }.toMap()
        /**
         * Picks pairs whose routine adjusted probability meets the highly consistent threshold.
         * They are ordered by lowest adjusted probability, then highest lift, then most
         * observations, then key, and at most topConfirmationLimit are kept for a second round.
         */
        val confirmationHypotheses = observed
            .map { relationship ->
                relationship to testedByKey.getValue(relationship.identity.canonicalCheckpointKey)
            }
            .filter { (_, tested) ->
                tested.adjustedProbability <= policy.highlyConsistentAdjustedProbabilityThreshold
            }
            .sortedWith(
                compareBy<Pair<RelationshipCandidate, TestedRelationship>> {
                    it.second.adjustedProbability
                }
                    .thenByDescending { it.first.metrics.lift ?: 0.0 }
                    .thenByDescending { it.first.metrics.observedCount }
                    .thenBy { it.first.identity.canonicalCheckpointKey }
            )
            .take(policy.topConfirmationLimit)
            .map { (relationship, _) ->
                hypothesesByKey.getValue(relationship.identity.canonicalCheckpointKey)
            }
        /**
         * The confirmation round uses policy.confirmationPermutationCount and a different seed
         * domain, so its permutations differ from the routine ones.
         */
        val confirmedByKey = if (confirmationHypotheses.isEmpty()) {
            emptyMap()
        } else {
            seededPermutationTest(
                triggerAssignments = stableTriggerIndices,
                matchingAssignments = stableMatchingIndices,
                hypotheses = confirmationHypotheses,
                minimumSupport = policy.associationMinimumOccurrences,
                permutationCount = policy.confirmationPermutationCount,
                seed = stableSeed(sourceVersion, CONFIRMATION_PERMUTATION_DOMAIN),
                checkCancelled = context::ensureActive,
                journalScheme = journalScheme
            ).associateBy(PermutationTestResult::hypothesisId)
        }
        /**
         * For each pair the larger raw probability wins. Example: routine 0.004 and confirmation
         * 0.006 keep 0.006. A confirmation of 0.003 keeps the routine 0.004. Pairs not reconfirmed
         * keep their routine result.
         */
        val finalResults = mutableListOf<PermutationTestResult>()
        initialResults.forEach { initial ->
            val finalResult = confirmedByKey[initial.hypothesisId]
            finalResults += if (
                finalResult != null &&
                finalResult.rawProbability >= initial.rawProbability
            ) {
                finalResult
            } else {
                initial
            }
        }
        /**
         * Adjustment is recomputed over all final raw probabilities, because changing even one
         * pair's raw value can shift the adjusted values of the others.
         */
        val finalAdjustedP = benjaminiHochberg(
            finalResults.map(PermutationTestResult::rawProbability),
            totalHypothesisCount = familySize
        )
        val finalTested = finalResults.mapIndexed { index, result ->
            result.hypothesisId to TestedRelationship(result, finalAdjustedP[index])
        }.toMap()
        /**
         * Copies the final raw and adjusted probabilities and permutation counts into each
         * relationship's metrics, keeping input order.
         */
        val tested = observed.map { relationship ->
            val selected = finalTested.getValue(relationship.identity.canonicalCheckpointKey)
            relationship.copy(
                metrics = relationship.metrics.copy(
                    rawProbability = selected.result.rawProbability,
                    fdrAdjustedProbability = selected.adjustedProbability,
                    permutationCount = selected.result.permutationCount,
                    extremePermutationCount = selected.result.extremePermutationCount
                )
            )
        }
        return enhanceRelationships(
            relationships = tested,
            observedThrough = observedThrough,
            entries = entries,
            runRobustnessAnalysis = runRobustnessAnalysis,
            checkpointsByKey = checkpointsByKey,
            burstSupportEntryIds = burstSupportEntryIds,
            chanceTestable = true
        )
    }

    /**
     * Pairs one permutation result with its adjusted probability, so lookups by hypothesis ID
     * return both together.
     */
    private data class TestedRelationship(
        val result: PermutationTestResult,
        val adjustedProbability: Double
    )

    /**
     * Adds robustness and checkpoint validation results to each relationship's metrics. It keeps a
     * relationship only when its lift is above 1 or when a checkpoint exists for it.
     */
    private suspend fun enhanceRelationships(
        relationships: List<RelationshipCandidate>,
        observedThrough: Instant,
        entries: List<AnalysisEntry>,
        runRobustnessAnalysis: Boolean,
        checkpointsByKey: Map<String, PatternDiscoveryCheckpoint>,
        burstSupportEntryIds: Set<String>?,
        chanceTestable: Boolean
    ): List<RankablePatternCandidate> {
        val robustnessAnalyzer = StratifiedRobustnessAnalyzer(
            policy = policy
        )
        val prospectiveValidator = ProspectivePatternValidator()
        val context = coroutineContext
        /**
         * Preparation runs once per call and is shared by every relationship analyzed below.
         */
        val preparedRobustness = if (runRobustnessAnalysis) {
            robustnessAnalyzer.prepare(entries, burstSupportEntryIds, context::ensureActive)
        } else {
            null
        }
        /**
         * When the map is empty, no checkpoint can be found below, so the requireNotNull on the
         * prepared context only runs when it was prepared.
         */
        val preparedProspective = if (checkpointsByKey.isNotEmpty()) {
            prospectiveValidator.prepare(entries, observedThrough, context::ensureActive)
        } else {
            null
        }
        val result = mutableListOf<RankablePatternCandidate>()
        relationships.forEach { relationship ->
            context.ensureActive()
            var metrics = relationship.metrics
            // Only relationships passing every Supported-stage requirement get robustness metrics.
            // The others keep their metrics unchanged.
            if (runRobustnessAnalysis && relationship.meetsRoutineSupportedEligibility()) {
                val checked = robustnessAnalyzer.analyze(
                    prepared = requireNotNull(preparedRobustness),
                    identity = relationship.identity
                )
                // Any result other than Evaluated leaves the metrics unchanged.
                if (checked is RobustnessAnalysisResult.Evaluated) {
                    metrics = metrics.copy(
                        rawLift = checked.rawLift,
                        adjustedLift = checked.adjustedLift,
                        robustness = checked.robustness,
                        testedConfounderCount = checked.testedConfounders,
                        dominantConfounder = checked.dominantConfounder
                    )
                }
            }
            val checkpoint = checkpointsByKey[relationship.identity.canonicalCheckpointKey]
            if (checkpoint != null) {
                val validation = prospectiveValidator.validate(
                    preparedContext = requireNotNull(preparedProspective),
                    checkpoint = checkpoint,
                    relationship = relationship.identity
                )
                metrics = metrics.copy(
                    prospectiveValidationStatus = validation.status,
                    prospectiveValidationMetrics = validation.metrics,
                    historicalCheckpoint = validation.historicalCheckpoint
                )
            }
            val candidate = relationship.copy(metrics = metrics)
            // A relationship with a checkpoint is kept even with a lift at or below 1, or a null
            // lift. All others need a lift strictly above 1.
            if ((metrics.lift ?: 0.0) > 1.0 || checkpoint != null) {
                result += candidate.toRankable(chanceTestable)
            }
        }
        return result
    }

    /**
     * Whether a relationship qualifies for robustness analysis at the Supported stage.
     */
    private fun RelationshipCandidate.meetsRoutineSupportedEligibility(): Boolean {
        // The score is computed from this relationship's own rankable form. All six conditions
        // must hold. A null adjusted probability fails, because the let result is compared with
        // true, so untested relationships never qualify.
        val ranked = toRankable(chanceTestable = true)
        val score = calculatePatternScore(
            derivedPatternScoreComponents(ranked, 1.0, policy)
        )
        return stageCeiling >= EvidenceStage.Supported &&
            metrics.sampleSize >= policy.permutationMinimumEntries &&
            metrics.observedCount >= policy.supportedMinimumOccurrences &&
            score >= policy.supportedScoreThreshold &&
            metrics.fdrAdjustedProbability?.let { it <= policy.supportedAdjustedProbabilityThreshold } == true &&
            (metrics.lift ?: 0.0) > 1.0
    }

    /**
     * Groups entries by their (trigger, matching) pair and builds a 2×2 contingency table for each
     * pair with enough raw occurrences. The results are sorted by canonical key.
     */
    private suspend fun observedRelationships(
        entries: List<AnalysisEntry>,
        displayNames: AnalysisDisplayNames
    ): List<RelationshipCandidate> {
        // Ordering by eventAt and then entryId makes the first and last evidence, and the
        // first-seen labels, deterministic.
        val ordered = entries.sortedWith(
            compareBy<AnalysisEntry> { it.sourceEntry.eventAt }.thenBy { it.entryId }
        )
        val triggerNames = linkedMapOf<String, String>()
        val matchingNames = linkedMapOf<String, String>()
        val triggerCounts = mutableMapOf<String, Int>()
        val matchingCounts = mutableMapOf<String, Int>()
        val groups = mutableMapOf<NormalizedRelationshipIdentity, MutableList<AnalysisEntry>>()
        ordered.forEach { entry ->
            coroutineContext.ensureActive()
            val trigger = entry.triggerCategory.normalizedKey
            val matching = entry.matchingCategory.normalizedKey
            // getValue cannot miss here, because the display map was built from these same
            // entries' category keys.
            triggerNames.putIfAbsent(trigger, displayNames.category.getValue(trigger))
            matchingNames.putIfAbsent(matching, displayNames.category.getValue(matching))
            triggerCounts[trigger] = (triggerCounts[trigger] ?: 0) + 1
            matchingCounts[matching] = (matchingCounts[matching] ?: 0) + 1
            groups.getOrPut(NormalizedRelationshipIdentity(trigger, matching)) { mutableListOf() }
                .add(entry)
        }
        return groups.entries
            .asSequence()
            .filter { (_, evidence) -> evidence.size >= policy.associationMinimumOccurrences }
            .sortedBy { it.key.canonicalCheckpointKey }
            .map { (identity, evidence) ->
                val observed = evidence.size
                val triggerTotal = triggerCounts.getValue(identity.triggerCategoryKey)
                val matchingTotal = matchingCounts.getValue(identity.matchingCategoryKey)
                // Inclusion–exclusion gives the entries with neither category. Example: 20
                // entries, trigger total 8, matching total 6 and 4 in both give neither = 20 − 8 −
                // 6 + 4 = 10. The table is then (4, 4, 2, 10).
                val neither = entries.size - triggerTotal - matchingTotal + observed
                val table = ContingencyTable(observed, triggerTotal - observed, matchingTotal - observed, neither)
                val metrics = relationshipMetrics(table)
                // Evidence keeps the ordered sequence, so first and last are the earliest and
                // latest occurrences of the pair.
                val startedAt = evidence.first().sourceEntry.eventAt
                val endedAt = evidence.last().sourceEntry.eventAt
                val triggerLabel = triggerNames.getValue(identity.triggerCategoryKey)
                val matchingLabel = matchingNames.getValue(identity.matchingCategoryKey)
                RelationshipCandidate(
                    identity = identity,
                    displayLabel = "$triggerLabel → $matchingLabel",
                    metrics = PatternMetrics(
                        observedCount = observed,
                        expectedCount = requireNotNull(metrics.expectedCount),
                        lift = requireNotNull(metrics.lift),
                        effectSize = metrics.effectSize,
                        sampleSize = entries.size,
                        firstOccurrence = startedAt,
                        lastOccurrence = endedAt,
                        recurrenceSpanDays = Duration.between(startedAt, endedAt).toDays(),
                        averageSignificance = evidence.map(AnalysisEntry::sourceEntry).averageRatedSignificance()
                    ),
                    supportingEntryIds = evidence.map(AnalysisEntry::entryId),
                    stageCeiling = if (entries.size >= policy.permutationMinimumEntries) {
                        EvidenceStage.HighlyConsistent
                    } else {
                        EvidenceStage.Emerging
                    }
                )
            }.toList()
    }

    /**
     * For relationships, the canonical key doubles as the stable pattern ID.
     */
    private fun RelationshipCandidate.toRankable(chanceTestable: Boolean) = RankablePatternCandidate(
        canonicalKey = identity.canonicalCheckpointKey,
        stablePatternId = identity.canonicalCheckpointKey,
        displayLabel = displayLabel,
        kind = PatternKind.Relationship,
        section = PatternSection.EventRelationships,
        metrics = metrics,
        supportingEntryIds = supportingEntryIds,
        stageCeiling = stageCeiling,
        chanceTestable = chanceTestable
    )

    private fun BurstCandidate.toRankable() = RankablePatternCandidate(
        canonicalKey = canonicalKey,
        stablePatternId = canonicalKey,
        displayLabel = "${window.durationModifier()} window",
        kind = PatternKind.Burst,
        section = PatternSection.ActivityAndSequences,
        metrics = metrics,
        supportingEntryIds = supportingEntryIds,
        stageCeiling = stageCeiling,
        chanceTestable = false
    )

    /**
     * Evidence is looked up and sorted by time so its first and last give the span. getValue
     * throws for an unknown ID, and an empty supportingEntryIds list makes first() throw.
     */
    private fun TrendCandidate.toRankable(
        entriesById: Map<String, AnalysisEntry>,
        displayNames: AnalysisDisplayNames
    ): RankablePatternCandidate {
        val evidence = supportingEntryIds.map(entriesById::getValue)
            .sortedWith(compareBy<AnalysisEntry> { it.sourceEntry.eventAt }.thenBy { it.entryId })
        // The ratio is null when the previous proportion is not positive. Example: previous 0.1
        // and current 0.25 give lift 2.5 and effect size 0.15.
        val ratio = previousProportion.takeIf { it > 0.0 }?.let { currentProportion / it }
        return RankablePatternCandidate(
            canonicalKey = canonicalKey,
            stablePatternId = canonicalKey,
            displayLabel = "${displayNames.category[subjectKey] ?: displayLabel} over $windowDays days ($previousCount previous, $currentCount current)",
            kind = PatternKind.Trend,
            section = PatternSection.Trends,
            metrics = PatternMetrics(
                observedCount = evidence.size,
                lift = ratio,
                effectSize = abs(currentProportion - previousProportion),
                sampleSize = previousTotalCount + currentTotalCount,
                firstOccurrence = evidence.first().sourceEntry.eventAt,
                lastOccurrence = evidence.last().sourceEntry.eventAt,
                recurrenceSpanDays = Duration.between(
                    evidence.first().sourceEntry.eventAt,
                    evidence.last().sourceEntry.eventAt
                ).toDays(),
                averageSignificance = evidence.map(AnalysisEntry::sourceEntry).averageRatedSignificance()
            ),
            supportingEntryIds = supportingEntryIds,
            stageCeiling = EvidenceStage.Supported,
            chanceTestable = false
        )
    }

    /**
     * Lift is the evidence count over the baseline median and is null when that median is not
     * positive. Example: 9 entries against a median of 3 give lift 3.0.
     */
    private fun AnomalyCandidate.toRankable(
        entriesById: Map<String, AnalysisEntry>,
        sampleSize: Int
    ): RankablePatternCandidate {
        val evidence = supportingEntryIds.map(entriesById::getValue)
            .sortedWith(compareBy<AnalysisEntry> { it.sourceEntry.eventAt }.thenBy { it.entryId })
        return RankablePatternCandidate(
            canonicalKey = canonicalKey,
            stablePatternId = canonicalKey,
            displayLabel = "${window.durationModifier()} activity window",
            kind = PatternKind.Anomaly,
            section = PatternSection.ActivityAndSequences,
            metrics = PatternMetrics(
                observedCount = evidence.size,
                expectedCount = baselineMedian,
                lift = baselineMedian.takeIf { it > 0.0 }?.let { evidence.size / it },
                effectSize = robustZScore / (robustZScore + 1.0),
                sampleSize = sampleSize,
                firstOccurrence = evidence.first().sourceEntry.eventAt,
                lastOccurrence = evidence.last().sourceEntry.eventAt,
                recurrenceSpanDays = Duration.between(
                    evidence.first().sourceEntry.eventAt,
                    evidence.last().sourceEntry.eventAt
                ).toDays(),
                averageSignificance = evidence.map(AnalysisEntry::sourceEntry).averageRatedSignificance()
            ),
            supportingEntryIds = supportingEntryIds,
            stageCeiling = EvidenceStage.Supported,
            chanceTestable = false
        )
    }

    /**
     * Evidence is not sorted here because it only feeds the average significance, which does not
     * depend on order. A category key missing from displayNames makes getValue throw.
     */
    private fun SequenceCandidate.toRankable(
        entriesById: Map<String, AnalysisEntry>,
        displayNames: AnalysisDisplayNames
    ): RankablePatternCandidate {
        val evidence = supportingEntryIds.map(entriesById::getValue)
        val fromLabel = displayNames.category.getValue(fromCategoryKey)
        val toLabel = displayNames.category.getValue(toCategoryKey)
        return RankablePatternCandidate(
            canonicalKey = canonicalKey,
            stablePatternId = canonicalKey,
            displayLabel = "$fromLabel → $toLabel (${window.label()})",
            kind = PatternKind.Sequence,
            section = PatternSection.ActivityAndSequences,
            metrics = PatternMetrics(
                observedTransitions,
                evidence.size,
                expectedCount = expectedTransitions,
                lift = lift,
                effectSize = abs(lift - 1.0),
                sampleSize = eligibleTransitionCount,
                firstOccurrence = firstOccurrence,
                lastOccurrence = lastOccurrence,
                recurrenceSpanDays = recurrenceSpan.toDays(),
                averageSignificance = evidence.map(AnalysisEntry::sourceEntry).averageRatedSignificance()
            ),
            supportingEntryIds = supportingEntryIds,
            stageCeiling = stageCeiling,
            chanceTestable = false
        )
    }

    /**
     * stageCeiling can be overridden, which the descriptive stage uses to cap weak recurring
     * themes at Observed. adjustedLift falls back to the plain lift when none was computed.
     */
    private fun PatternCandidate.toRankable(
        displayLabel: String,
        chanceTestable: Boolean,
        stageCeiling: EvidenceStage = this.stageCeiling
    ) = RankablePatternCandidate(
        canonicalKey = canonicalKey,
        stablePatternId = canonicalKey,
        displayLabel = displayLabel,
        kind = kind,
        section = section,
        metrics = metrics,
        supportingEntryIds = supportingEntryIds,
        stageCeiling = stageCeiling,
        chanceTestable = chanceTestable,
        adjustedLift = metrics.adjustedLift ?: metrics.lift
    )

    /**
     * Walks entries by eventAt and then source ID, so for each key the earliest entry's label
     * wins. A custom type uses the category's display name; otherwise the entry's type name is
     * spaced and capitalized.
     */
    private fun List<AnalysisEntry>.analysisDisplayNames(
        cancellationCheck: () -> Unit
    ): AnalysisDisplayNames {
        val labels = linkedMapOf<String, String>()
        val chronological = sortedWith(
            compareBy<AnalysisEntry> { it.sourceEntry.eventAt }.thenBy { it.sourceEntry.id }
        )
        cancellationCheck()
        chronological.forEachIndexed { index, analysisEntry ->
            if (index % CANCELLATION_CHECK_INTERVAL == 0) cancellationCheck()
            val entry = analysisEntry.sourceEntry
            val trigger = analysisEntry.triggerCategory.normalizedKey
            labels.putIfAbsent(
                trigger,
                (if (entry.triggerCustomType != null) analysisEntry.triggerCategory.displayName else null)
                    ?: entry.type.name.enumDisplayName()
            )
            val matching = analysisEntry.matchingCategory.normalizedKey
            labels.putIfAbsent(
                matching,
                (if (entry.matchingCustomType != null) analysisEntry.matchingCategory.displayName else null)
                    ?: entry.matchingType.name.enumDisplayName()
            )
        }
        return AnalysisDisplayNames(category = labels)
    }

    /**
     * Resolves category identifiers in the candidate's label to the display names captured for this analysis.
     */
    private fun PatternCandidate.userFacingCandidateLabel(
        displayNames: AnalysisDisplayNames
    ): String {
        // Strips the attention-effect prefix so attention candidates resolve their keys like plain
        // descriptive ones. When no known prefix matches, or the key has no captured name, the
        // candidate's own label is kept.
        val descriptiveKey = canonicalKey.removePrefix(ATTENTION_EFFECT_PREFIX)
        val identityLabel = when {
            descriptiveKey.startsWith(TRIGGER_FREQUENCY_PREFIX) ->
                displayNames.category[descriptiveKey.removePrefix(TRIGGER_FREQUENCY_PREFIX)]
            descriptiveKey.startsWith(MATCHING_FREQUENCY_PREFIX) ->
                displayNames.category[descriptiveKey.removePrefix(MATCHING_FREQUENCY_PREFIX)]
            descriptiveKey.startsWith(TRIGGER_SIGNIFICANCE_PREFIX) ->
                displayNames.category[descriptiveKey.removePrefix(TRIGGER_SIGNIFICANCE_PREFIX)]
            descriptiveKey.startsWith(MATCHING_SIGNIFICANCE_PREFIX) ->
                displayNames.category[descriptiveKey.removePrefix(MATCHING_SIGNIFICANCE_PREFIX)]
            else -> null
        }
        var display = identityLabel ?: displayLabel
        // The label then has its identity markers resolved, and every "ISO weekday N" is replaced
        // by the day name. Example: "ISO weekday 3" becomes "Wednesday".
        display = resolveIdentityPrefix(display, " trigger in ", displayNames.category)
        display = resolveIdentityPrefix(display, " matching in ", displayNames.category)
        return ISO_WEEKDAY_LABEL.replace(display) { match ->
            DayOfWeek.of(match.groupValues[1].toInt()).name.enumDisplayName()
        }
    }

    /**
     * Inserts a space before each uppercase letter that follows a lowercase letter or digit,
     * lowercases the result, then capitalizes the first character. Example: "NumberSequence"
     * becomes "Number sequence", and "WEDNESDAY" becomes "Wednesday".
     */
    private fun String.enumDisplayName(): String {
        val spaced = CAMEL_CASE_BOUNDARY.replace(this, " ").lowercase()
        return spaced.replaceFirstChar { character -> character.titlecase() }
    }

    /**
     * Checks run from exactly 24 hours down to whole minutes. Example: 48 hours gives "2-day", 90
     * minutes gives "90-minute", and 24 hours gives "24-hour" rather than "1-day". Anything else
     * prints its whole seconds.
     */
    private fun Duration.durationModifier(): String {
        return when {
            this == Duration.ofHours(24) -> "24-hour"
            nano == 0 && seconds % Duration.ofDays(1).seconds == 0L -> "${toDays()}-day"
            nano == 0 && seconds % Duration.ofHours(1).seconds == 0L -> "${toHours()}-hour"
            nano == 0 && seconds % Duration.ofMinutes(1).seconds == 0L -> "${toMinutes()}-minute"
            else -> "${seconds}-second"
        }
    }

    private fun SequenceWindow.label(): String = when (this) {
        SequenceWindow.Next -> "next entry"
        SequenceWindow.Within24Hours -> "within 24 hours"
        SequenceWindow.Within7Days -> "within 7 days"
    }

    /**
     * Packs the policy version, the length-prefixed domain and the length-prefixed sourceVersion,
     * big-endian, then SHA-256 hashes them. The first 8 digest bytes become the seed. The length
     * prefixes keep different domain and source splits of the same bytes from producing the same
     * material.
     */
    private fun stableSeed(sourceVersion: String, permutationDomain: String): Long {
        val sourceBytes = sourceVersion.toByteArray(StandardCharsets.UTF_8)
        val domainBytes = permutationDomain.toByteArray(StandardCharsets.UTF_8)
        val material = ByteBuffer.allocate(4 + 4 + domainBytes.size + 4 + sourceBytes.size)
            .order(ByteOrder.BIG_ENDIAN)
            .putInt(policy.policyVersion)
            .putInt(domainBytes.size)
            .put(domainBytes)
            .putInt(sourceBytes.size)
            .put(sourceBytes)
            .array()
        val digest = MessageDigest.getInstance("SHA-256").digest(material)
        return ByteBuffer.wrap(digest, 0, Long.SIZE_BYTES).order(ByteOrder.BIG_ENDIAN).long
    }

    /**
     * Blank values are rejected before duplicates, so a list with two blank values reports the
     * blank error.
     */
    private fun requireUniqueNonBlank(label: String, values: List<String>) {
        require(values.none { it.isBlank() }) { "$label values must not be blank" }
        require(values.distinct().size == values.size) { "$label values must be unique" }
    }

    /**
     * Averages only entries for which isRatedSignificance is true, summing into a Long so that
     * large lists do not overflow. Example: ratings 3 and 5 plus one unrated entry give 4.0. The
     * result is null when no entry is rated.
     */
    private fun List<SynchronicityEntry>.averageRatedSignificance(): Double? {
        var total = 0L
        var count = 0
        for (entry in this) {
            if (entry.significance.isRatedSignificance()) {
                total += entry.significance
                count += 1
            }
        }
        return if (count > 0) total.toDouble() / count else null
    }

    /**
     * Copies element by element into a list presized to the input size. Checking cancellation on
     * each element lets a very large copy stop early.
     */
    private suspend fun <T> List<T>.snapshot(): List<T> {
        val snapshot = ArrayList<T>(size)
        for (value in this) {
            coroutineContext.ensureActive()
            snapshot += value
        }
        return snapshot
    }

    /**
     * Holds a relationship before ranking. It is copied, not mutated, each time its metrics gain
     * probabilities, robustness or validation results.
     */
    private data class RelationshipCandidate(
        val identity: NormalizedRelationshipIdentity,
        val displayLabel: String,
        val metrics: PatternMetrics,
        val supportingEntryIds: List<String>,
        val stageCeiling: EvidenceStage
    )

    private companion object {
        /**
         * Key prefixes that userFacingCandidateLabel strips to find a category key in a canonical
         * key.
         */
        const val TRIGGER_FREQUENCY_PREFIX = "frequency:trigger_category:"
        const val MATCHING_FREQUENCY_PREFIX = "frequency:matching_category:"
        const val TRIGGER_SIGNIFICANCE_PREFIX = "significance:mean:trigger_category:"
        const val MATCHING_SIGNIFICANCE_PREFIX = "significance:mean:matching_category:"
        const val ATTENTION_EFFECT_PREFIX = "attention_effect:"

        /**
         * Matches only digits 1 to 7, so DayOfWeek.of always receives a valid day number.
         */
        val ISO_WEEKDAY_LABEL = Regex("ISO weekday ([1-7])")
        /**
         * A zero-width split point between a lowercase letter or digit and an uppercase letter, so
         * replacing it inserts a space without removing any character.
         */
        val CAMEL_CASE_BOUNDARY = Regex("(?<=[a-z0-9])(?=[A-Z])")

        /**
         * The two domains differ, so the routine and confirmation rounds get different seeds from
         * the same sourceVersion. Changing either string changes every seed derived from it.
         */
        const val ROUTINE_PERMUTATION_DOMAIN = "relationship-routine-v1"
        const val CONFIRMATION_PERMUTATION_DOMAIN = "relationship-confirmation-v1"

        /** Number of items processed between cancellation checks. */
        const val CANCELLATION_CHECK_INTERVAL = 64
    }
}
