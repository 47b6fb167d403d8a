package com.dalvano.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/** A row of custom_sources; the schema itself is checked by SyncPointDatabase_Impl. */
@Entity(tableName = "custom_sources", primaryKeys = ["normalized_key"])
data class CustomSourceEntity(
    @ColumnInfo(name = "normalized_key") val normalizedKey: String,
    @ColumnInfo(name = "display_name") val displayName: String
)
