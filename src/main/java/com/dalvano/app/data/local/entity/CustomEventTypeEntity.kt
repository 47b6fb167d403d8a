package com.dalvano.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/** A row of custom_event_types; the schema itself is checked by SyncPointDatabase_Impl. */
@Entity(tableName = "custom_event_types", primaryKeys = ["normalized_key"])
data class CustomEventTypeEntity(
    @ColumnInfo(name = "normalized_key") val normalizedKey: String,
    @ColumnInfo(name = "display_name") val displayName: String
)
