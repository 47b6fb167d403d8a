package com.dalvano.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/** A row of entry_tag_cross_ref; the schema itself is checked by SyncPointDatabase_Impl. */
@Entity(tableName = "entry_tag_cross_ref", primaryKeys = ["entry_id", "normalized_key"])
data class EntryTagCrossRefEntity(
    @ColumnInfo(name = "entry_id") val entryId: String,
    @ColumnInfo(name = "normalized_key") val tagId: String,
    @ColumnInfo(name = "position") val position: Int
)
