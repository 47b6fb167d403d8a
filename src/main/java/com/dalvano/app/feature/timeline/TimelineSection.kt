/*
 * Groups timeline entries under the local date they belong to.
 */
package com.dalvano.app.feature.timeline

import com.dalvano.app.core.model.SynchronicityEntry
import java.time.LocalDate

data class TimelineSection(
    val localDate: LocalDate,
    val entries: List<SynchronicityEntry>,
)
