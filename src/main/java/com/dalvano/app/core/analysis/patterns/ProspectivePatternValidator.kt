/*
 * Validates a previously discovered relationship pattern against entries that arrive after its
 * discovery time and reports forward-time lift, counts and a status. prepare copies the entries
 * once, rejects duplicate IDs, sorts them by creation time and wraps the query methods of a
 * PreparedProspectiveState in a PreparedContext. Both validate overloads first check that the
 * checkpoint's own counts and lift agree. They then summarize by querying the context at the
 * checkpoint's discoveredAt cutoff. One prepared context can serve many checkpoints, while the
 * three-argument-plus-entries overload prepares a new one on every call.
 */
package com.dalvano.app.core.analysis.patterns

import com.dalvano.app.core.model.ownedImmutableList
import java.time.Instant
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.ulp

/** Calculates future/not-yet-available statistics for an existing discovery checkpoint. */
class ProspectivePatternValidator {
    /**
     * Sorts a snapshot of the entries chronologically and builds a forward-time index
     * for checkpoint cutoffs. Entry IDs must be unique.
     */
    fun prepare(
        entries: List<AnalysisEntry>,
        observedThrough: Instant = Instant.MAX,
        checkCancelled: () -> Unit,
    ): PreparedContext {
        // Cancellation is checked before copying and again after sorting, so a cancelled caller
        // never receives a context.
        checkCancelled()
        val snapshot = ArrayList<AnalysisEntry>(entries.size)
        val ids = HashSet<String>()
        // A sorted set lists each duplicate ID once and in a stable order in the error message,
        // however often it repeats.
        val duplicateIds = sortedSetOf<String>()
        entries.forEachIndexed { index, entry ->
            snapshot += entry
            // HashSet.add returns false for an ID already seen, so for IDs a, b, a, a only "a" is
            // reported.
            if (!ids.add(entry.entryId)) {
                duplicateIds += entry.entryId
            }
            checkPreparationProgress(index, checkCancelled)
        }
        // The check runs after the full pass, so one IllegalArgumentException names every
        // duplicate rather than only the first.
        require(duplicateIds.isEmpty()) {
            "Analysis entry IDs must be unique: ${duplicateIds.joinToString()}"
        }
        // The entryId tie-breaker fixes the order of entries with equal createdAt, so results do
        // not depend on input order.
        snapshot.sortWith(
            compareBy<AnalysisEntry> { it.sourceEntry.createdAt }.thenBy { it.entryId },
        )
        checkCancelled()
        // The state owns an immutable copy of the sorted snapshot, so later changes to the
        // caller's list do not affect queries.
        val state = PreparedProspectiveState(
            entries = snapshot.ownedImmutableList(),
            observedThrough = observedThrough,
            checkCancelled = checkCancelled,
        )
        // Each field is a bound method reference to the same state, which stays alive as long as
        // the context does.
        return PreparedContext(
            tableAfter = state::tableAfter,
            futureIdsAfter = state::futureIdsAfter,
            supportingIdsAfter = state::supportingIdsAfter,
            windowAfter = state::windowAfter,
        )
    }

    /** Applies forward-time metrics to a relationship checkpoint using a prepared context. */
    fun validate(
        preparedContext: PreparedContext,
        checkpoint: PatternDiscoveryCheckpoint,
        relationship: NormalizedRelationshipIdentity,
    ): ProspectiveValidationSummary {
        // The checkpoint is validated before any query, so an inconsistent checkpoint fails
        // without touching the prepared data.
        requireValidCheckpoint(checkpoint, relationship)
        return summarize(
            preparedContext = preparedContext,
            checkpoint = checkpoint,
            relationship = relationship,
        )
    }

    /** Validates a relationship checkpoint against the given entries. */
    fun validate(
        checkpoint: PatternDiscoveryCheckpoint,
        entries: List<AnalysisEntry>,
        relationship: NormalizedRelationshipIdentity,
        observedThrough: Instant = Instant.MAX,
    ): ProspectiveValidationResult {
        requireValidCheckpoint(checkpoint, relationship)
        // Sorting and indexing are repeated here on each call; callers validating many checkpoints
        // over the same entries can call prepare once and use the other overload.
        val preparedContext = prepare(entries, observedThrough, NO_CANCELLATION_CHECK)
        val summary = summarize(
            preparedContext = preparedContext,
            checkpoint = checkpoint,
            relationship = relationship,
        )
        // Only this overload also returns the ID lists, both queried with the same discoveredAt
        // cutoff as the metrics.
        return ProspectiveValidationResult(
            historicalCheckpoint = summary.historicalCheckpoint,
            metrics = summary.metrics,
            status = summary.status,
            futureSupportingEntryIds = preparedContext.futureIdsAfter(checkpoint.discoveredAt),
            firstChronologicalIncrementEntryIds = preparedContext.supportingIdsAfter(
                checkpoint.discoveredAt,
                relationship,
            ),
        )
    }

    private fun requireValidCheckpoint(
        checkpoint: PatternDiscoveryCheckpoint,
        relationship: NormalizedRelationshipIdentity,
    ) {
        // The kind and key checks keep a checkpoint from being scored against a different
        // relationship's future data.
        require(checkpoint.kind == PatternKind.Relationship) {
            "Prospective relationship validation requires a relationship checkpoint"
        }
        require(checkpoint.canonicalKey == relationship.canonicalCheckpointKey) {
            "Checkpoint canonical key must exactly match the relationship identity"
        }
        // Do not infer historical baseline values; reject zero, negative, infinite or NaN values.
        require(checkpoint.historicalExpectedCount > 0.0) { "Historical expected count must be positive" }
        require(checkpoint.historicalLift.isFinite() && checkpoint.historicalLift > 0.0) {
            "Historical lift must be finite and positive"
        }
        // Individually finite counts can still underflow or overflow to zero or
        // infinity when divided, so the quotient is checked on its own.
        val recomputedHistoricalLift = checkpoint.historicalObservedCount / checkpoint.historicalExpectedCount
        // Example: an observed count of 1e300 over an expected count of 1e-10 gives infinity and
        // is rejected here.
        require(recomputedHistoricalLift.isFinite() && recomputedHistoricalLift > 0.0) {
            "Historical lift recomputed from checkpoint counts must be finite and positive"
        }
        // Reject count/lift metadata that contradicts itself while allowing
        // small rounding differences, scaled by magnitude and by ulp spacing.
        val historicalLiftTolerance = max(
            max(
                1.0,
                max(
                    abs(recomputedHistoricalLift),
                    abs(checkpoint.historicalLift),
                ),
            ) * 1e-12,
            max(recomputedHistoricalLift.ulp, checkpoint.historicalLift.ulp) * 8.0,
        )
        require(historicalLiftTolerance.isFinite()) { "Historical lift tolerance must be finite" }
        // Example: a stored lift of 2.0 against a recomputed 2.0000000000001 gives a tolerance of
        // max(2 × 1e-12, 8 ulp(2.0) ≈ 3.6e-15) = 2e-12, and the 1e-13 difference passes.
        require(
            abs(checkpoint.historicalLift - recomputedHistoricalLift) <=
                historicalLiftTolerance,
        ) {
            "Historical lift must match the checkpoint observed and expected counts"
        }
    }

    private fun summarize(
        preparedContext: PreparedContext,
        checkpoint: PatternDiscoveryCheckpoint,
        relationship: NormalizedRelationshipIdentity,
    ): ProspectiveValidationSummary {
        // The window and the contingency table both start at discoveredAt, so they describe the
        // same future period.
        val window = preparedContext.windowAfter(checkpoint.discoveredAt)
        val futureTable = preparedContext.tableAfter(
            checkpoint.discoveredAt,
            relationship,
        )
        // Deterministic bootstrap seed derived from the checkpoint identity.
        val bootstrapSeed = checkpoint.sourceVersion.hashCode().toLong() xor
            relationship.canonicalCheckpointKey.hashCode().toLong()
        // The same source version and key always give the same seed, so repeated runs yield the
        // same bootstrap interval; a null interval leaves both bounds null.
        val interval = window.liftInterval(
            relationship,
            seed = bootstrapSeed,
        )
        // A missing expected count is reported as 0.0, while a missing lift stays null.
        val expected = expectedCoOccurrenceCount(futureTable) ?: 0.0
        val lift = relationshipLift(futureTable)
        // Retention divides the future lift by the historical lift, e.g. 1.5 / 3.0 = 0.5. The
        // historical lift was checked positive, and an overflowing quotient becomes null.
        val retention = lift?.let { currentLift ->
            (currentLift / checkpoint.historicalLift).takeIf { it.isFinite() }
        }
        val metrics = ProspectiveMetrics(
            futureEntryCount = futureTable.sampleSize,
            futureObservedCount = futureTable.aAndB,
            futureExpectedCount = expected,
            futureLift = lift,
            historicalLiftRetention = retention,
            validationWindowEnd = window.end,
            windowComplete = window.complete,
            retrospectiveEntryCount = window.retrospectiveCount,
            distinctDayCount = window.distinctDayCount,
            liftLowerBound = interval?.first,
            liftUpperBound = interval?.second,
        )
        val status = prospectiveStatus(
            metrics = metrics,
            historicalLift = checkpoint.historicalLift,
        )
        // The untouched input checkpoint is carried through as the summary's historical
        // checkpoint.
        return ProspectiveValidationSummary(checkpoint, metrics, status)
    }

    /** Forward-time index built by prepare(), queried at a checkpoint's cutoff. */
    class PreparedContext internal constructor(
        private val tableAfter: (Instant, NormalizedRelationshipIdentity) -> ContingencyTable,
        private val futureIdsAfter: (Instant) -> List<String>,
        private val supportingIdsAfter: (Instant, NormalizedRelationshipIdentity) -> List<String>,
        internal val windowAfter: (Instant) -> ProspectiveWindow,
    ) {
        /** Observed future association for the historical checkpoint. */
        internal fun tableAfter(
            discoveredAt: Instant,
            relationship: NormalizedRelationshipIdentity,
        ): ContingencyTable = tableAfter.invoke(discoveredAt, relationship)

        /** Future entry IDs after the checkpoint. */
        internal fun futureIdsAfter(discoveredAt: Instant): List<String> = futureIdsAfter.invoke(discoveredAt)

        /** Future entry IDs supporting the given relationship after the checkpoint. */
        internal fun supportingIdsAfter(
            discoveredAt: Instant,
            relationship: NormalizedRelationshipIdentity,
        ): List<String> = supportingIdsAfter.invoke(discoveredAt, relationship)
    }
}
