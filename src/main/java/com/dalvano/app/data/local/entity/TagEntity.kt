package com.dalvano.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/** A row of tags; the schema itself is checked by SyncPointDatabase_Impl. */
@Entity(tableName = "tags", primaryKeys = ["normalized_key"])
data class TagEntity(
    @ColumnInfo(name = "normalized_key") val id: String,
    @ColumnInfo(name = "display_name") val displayName: String
)
