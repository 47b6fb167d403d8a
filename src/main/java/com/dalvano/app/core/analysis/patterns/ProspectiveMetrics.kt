/*
 * Records what was measured in the window after a discovery: future counts, expected count, lift
 * and optional lift bounds. The init block rejects any combination that a window of
 * futureEntryCount entries could not produce, so construction fails with IllegalArgumentException.
 */
package com.dalvano.app.core.analysis.patterns

import java.time.Instant

/**
 * Metrics observed in the prospective window after discovery.
 */
data class ProspectiveMetrics(
    val futureEntryCount: Int,
    val futureObservedCount: Int,
    val futureExpectedCount: Double,
    val futureLift: Double?,
    val historicalLiftRetention: Double?,
    val validationWindowEnd: Instant? = null,
    val windowComplete: Boolean = false,
    val retrospectiveEntryCount: Int = 0,
    val distinctDayCount: Int = 0,
    val liftLowerBound: Double? = null,
    val liftUpperBound: Double? = null,
) {
    init {
        require(retrospectiveEntryCount >= 0)
        // This ties the day count to the window size: with 3 future entries, the day count may
        // only be 0 to 3.
        require(distinctDayCount in 0..futureEntryCount)
        // The bounds come as a pair, and this check must run before the !! below, which relies on
        // the upper bound being set whenever the lower one is.
        require((liftLowerBound == null) == (liftUpperBound == null))
        requireFiniteNonNegative("Future lift lower bound", liftLowerBound)
        requireFiniteNonNegative("Future lift upper bound", liftUpperBound)
        if (liftLowerBound != null) {
            require(liftUpperBound!! >= liftLowerBound)
        }
        require(futureEntryCount >= 0) { "Future entry count must not be negative" }
        require(futureObservedCount in 0..futureEntryCount) {
            "Future observed count must be within the future entry count"
        }
        requireFiniteNonNegative("Future expected count", futureExpectedCount)
        // The expected count may be fractional but not above the entry count: with 5 entries, 4.5
        // passes and 5.5 fails.
        require(futureExpectedCount <= futureEntryCount) {
            "Future expected count must not exceed the future entry count"
        }
        requireFiniteNonNegative("Future lift", futureLift)
        requireFiniteNonNegative("Historical lift retention", historicalLiftRetention)
    }
}
