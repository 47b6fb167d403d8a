package com.dalvano.app.data.repository

import com.dalvano.app.core.model.EntryValues
import com.dalvano.app.core.model.SynchronicityEntry
import com.dalvano.app.core.model.UpdateEntryCommand
import kotlinx.coroutines.flow.Flow

/** Stored entries. Every operation, flows included, fails with [StorageException] when storage fails. */
interface EntryRepository {
    /** Newest event first. */
    fun observeTimeline(): Flow<List<SynchronicityEntry>>

    /** Oldest event first, ties in a fixed order. */
    fun observeAllForAnalysis(): Flow<List<SynchronicityEntry>>

    suspend fun get(id: String): SynchronicityEntry?

    /** Validates and stores a new entry; throws IllegalArgumentException when the values are invalid. */
    suspend fun create(values: EntryValues): SynchronicityEntry

    /** Validates and applies the values; null when the entry no longer exists. */
    suspend fun update(command: UpdateEntryCommand): SynchronicityEntry?

    suspend fun delete(id: String)
}
