package com.dalvano.app.data.local

import androidx.room.Dao
import com.dalvano.app.data.local.entity.CustomEventTypeEntity
import com.dalvano.app.data.local.entity.CustomSourceEntity
import com.dalvano.app.data.local.relation.EntryWithRelations
import kotlinx.coroutines.flow.Flow

/**
 * Entries with their tag and person links. Reads are in chronological order (event time, creation
 * time, id), links in position order. Each write is one transaction; dictionary rows (tags,
 * people, custom types and sources) take the display name last written for their key.
 */
@Dao
interface EntryDao {
    fun observeAll(): Flow<List<EntryWithRelations>>

    suspend fun getAll(): List<EntryWithRelations>

    suspend fun getById(id: String): EntryWithRelations?

    suspend fun getExistingIds(ids: List<String>): List<String>

    /** Inserts each entry whose id is not stored yet, with its links; returns how many were inserted. */
    suspend fun insertIfAbsent(
        entries: List<EntryWithRelations>,
        customEventTypes: List<CustomEventTypeEntity>,
        customSources: List<CustomSourceEntity>,
    ): Int

    /** Updates the entry row in place (never REPLACE, which would cascade) and rewrites its links; 0 if missing. */
    suspend fun update(
        entry: EntryWithRelations,
        customEventTypes: List<CustomEventTypeEntity>,
        customSources: List<CustomSourceEntity>,
    ): Int

    /** Removes the entry; the cascade removes its links, analyses and spotlight. */
    suspend fun deleteById(id: String): Int
}
