package com.dalvano.app.core.model

import java.time.Instant

/** A stored entry. Instants are at millisecond precision, as they are stored. */
data class SynchronicityEntry(
    val id: String,
    val eventAt: Instant,
    val eventZoneId: String,
    val createdAt: Instant,
    val modifiedAt: Instant,
    val triggerEvent: String,
    val matchingEvent: String,
    val type: SynchronicityType = SynchronicityType.Other,
    val matchingType: SynchronicityType = SynchronicityType.Other,
    val triggerCustomType: String? = null,
    val matchingCustomType: String? = null,
    val timeGap: TimeGap = TimeGap.Unspecified,
    val source: SynchronicitySource = SynchronicitySource.Other,
    val customSource: String? = null,
    val significance: Int = 0,
    val notes: String? = null,
    val location: String? = null,
    val tags: List<String> = emptyList(),
    val people: List<String> = emptyList()
)

/** The editable part of an entry. */
data class EntryValues(
    val eventAt: Instant,
    val eventZoneId: String,
    val triggerEvent: String = "",
    val matchingEvent: String = "",
    val type: SynchronicityType = SynchronicityType.Other,
    val matchingType: SynchronicityType = SynchronicityType.Other,
    val triggerCustomType: String? = null,
    val matchingCustomType: String? = null,
    val timeGap: TimeGap = TimeGap.Unspecified,
    val source: SynchronicitySource = SynchronicitySource.Other,
    val customSource: String? = null,
    val significance: Int = 0,
    val notes: String? = null,
    val location: String? = null,
    val tags: List<String> = emptyList(),
    val people: List<String> = emptyList()
)
