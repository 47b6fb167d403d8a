package com.dalvano.app.feature.home

import com.dalvano.app.core.analysis.spotlight.DataSpotlightRecord

/**
 * Outcome of a single spotlight query, with whether the spotlight service
 * was reachable.
 */
internal data class DataSpotlightObservation(
    val record: DataSpotlightRecord?,
    val serviceAvailable: Boolean,
)
