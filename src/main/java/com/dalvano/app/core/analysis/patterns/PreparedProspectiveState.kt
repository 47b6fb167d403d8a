package com.dalvano.app.core.analysis.patterns

import com.dalvano.app.core.model.ownedImmutableList
import java.time.Instant

/**
 * History view that caches one prospective window per discovery boundary.
 */
internal class PreparedProspectiveState(
    private val entries: List<AnalysisEntry>,
    private val observedThrough: Instant,
    private val checkCancelled: () -> Unit,
) {
    /**
     * Keyed by the exact discovery instant, so tableAfter, futureIdsAfter and supportingIdsAfter
     * for one boundary share a single window built on first request.
     */
    private val windows = mutableMapOf<Instant, ProspectiveWindow>()

    /** Returns the cached window after [discoveredAt], creating it on first use. */
    fun windowAfter(discoveredAt: Instant): ProspectiveWindow =
        windows.getOrPut(discoveredAt) {
            // Only discoveredAt differs between cached windows; entries, observedThrough and the
            // cancellation callback are the same for all.
            ProspectiveWindow(
                allEntries = entries,
                discoveredAt = discoveredAt,
                observedThrough = observedThrough,
                checkCancelled = checkCancelled,
            )
        }

    /** Returns the future contingency table for [relationship]. */
    fun tableAfter(
        discoveredAt: Instant,
        relationship: NormalizedRelationshipIdentity,
    ): ContingencyTable = windowAfter(discoveredAt).table(relationship)

    /** Returns the entry identifiers of the window after [discoveredAt]. */
    fun futureIdsAfter(discoveredAt: Instant): List<String> =
        windowAfter(discoveredAt)
            .entries
            .map(AnalysisEntry::entryId)
            .ownedImmutableList()

    /** Returns the identifiers supporting [relationship] inside the window. */
    fun supportingIdsAfter(
        discoveredAt: Instant,
        relationship: NormalizedRelationshipIdentity,
    ): List<String> = windowAfter(discoveredAt).supportingIds(relationship).ownedImmutableList()
}
