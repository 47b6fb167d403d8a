package com.dalvano.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/** A row of people; the schema itself is checked by SyncPointDatabase_Impl. */
@Entity(tableName = "people", primaryKeys = ["normalized_key"])
data class PersonEntity(
    @ColumnInfo(name = "normalized_key") val id: String,
    @ColumnInfo(name = "display_name") val displayName: String
)
