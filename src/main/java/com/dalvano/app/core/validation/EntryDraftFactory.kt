package com.dalvano.app.core.validation

import com.dalvano.app.core.model.EntryValues
import java.time.Clock
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/** Starts a new entry now, in the current zone, with nothing else filled in. */
class EntryDraftFactory(
    private val clock: Clock,
    private val currentZoneProvider: () -> ZoneId
) {
    fun newDraft(): EntryValues = EntryValues(
        eventAt = clock.instant().truncatedTo(ChronoUnit.MILLIS),
        eventZoneId = currentZoneProvider().id
    )
}
