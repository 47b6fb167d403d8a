package com.dalvano.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/** A row of synchronicity_entries; the schema itself is checked by SyncPointDatabase_Impl. */
@Entity(tableName = "synchronicity_entries", primaryKeys = ["id"])
data class SynchronicityEntryEntity(
    @ColumnInfo(name = "id") val id: String,
    @ColumnInfo(name = "event_at_epoch_ms") val eventAtEpochMs: Long,
    @ColumnInfo(name = "event_zone_id") val eventZoneId: String,
    @ColumnInfo(name = "created_at_epoch_ms") val createdAtEpochMs: Long,
    @ColumnInfo(name = "modified_at_epoch_ms") val modifiedAtEpochMs: Long,
    @ColumnInfo(name = "trigger_event") val triggerEvent: String,
    @ColumnInfo(name = "matching_event") val matchingEvent: String,
    @ColumnInfo(name = "time_gap_category_key") val timeGapCategoryKey: String,
    @ColumnInfo(name = "custom_time_gap_ms") val customTimeGapMs: Long?,
    @ColumnInfo(name = "type_key") val typeKey: String,
    @ColumnInfo(name = "matching_type_key", defaultValue = "'other'") val matchingTypeKey: String,
    @ColumnInfo(name = "trigger_custom_type") val triggerCustomType: String?,
    @ColumnInfo(name = "matching_custom_type") val matchingCustomType: String?,
    @ColumnInfo(name = "source_key") val sourceKey: String,
    @ColumnInfo(name = "custom_source") val customSource: String?,
    @ColumnInfo(name = "significance") val significance: Int,
    @ColumnInfo(name = "notes") val notes: String?,
    @ColumnInfo(name = "location_text") val locationText: String?,
    @ColumnInfo(name = "location_normalized_key") val locationNormalizedKey: String?
)
