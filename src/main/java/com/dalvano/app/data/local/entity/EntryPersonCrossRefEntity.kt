package com.dalvano.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/** A row of entry_person_cross_ref; the schema itself is checked by SyncPointDatabase_Impl. */
@Entity(tableName = "entry_person_cross_ref", primaryKeys = ["entry_id", "normalized_key"])
data class EntryPersonCrossRefEntity(
    @ColumnInfo(name = "entry_id") val entryId: String,
    @ColumnInfo(name = "normalized_key") val personId: String,
    @ColumnInfo(name = "position") val position: Int
)
