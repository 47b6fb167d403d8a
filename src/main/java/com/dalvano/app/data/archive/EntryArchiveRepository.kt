package com.dalvano.app.data.archive

import com.dalvano.app.core.model.SynchronicityEntry

/** The entry store as the archive sees it; failures are StorageExceptions. */
interface EntryArchiveRepository {
    /** Every entry, oldest event first. */
    suspend fun exportEntries(): List<SynchronicityEntry>

    suspend fun existingEntryIds(ids: Collection<String>): Set<String>

    /** Inserts the entries whose ids are absent, keeping their timestamps, in one transaction. */
    suspend fun importEntries(entries: List<SynchronicityEntry>): EntryImportResult
}
