package com.dalvano.app.data.archive

import com.dalvano.app.core.model.SynchronicityEntry
import com.dalvano.app.core.model.ownedImmutableList

/** A document chosen through the system picker, by its URI text. */
data class DocumentUri(val value: String)

data class EntryImportPreview(val newCount: Int, val skippedCount: Int)

data class EntryImportResult(val importedCount: Int, val skippedCount: Int)

/** An archive read and validated, waiting for the user's confirmation. */
class PreparedEntryImport(val preview: EntryImportPreview, entries: List<SynchronicityEntry>) {
    val entries: List<SynchronicityEntry> = entries.ownedImmutableList()
}

/** Exports all entries to a JSON document and imports them back; failures are [EntryArchiveException]s. */
interface EntryArchiveManager {
    fun suggestedExportFileName(): String

    /** Writes every entry to [document] and returns how many were written. */
    suspend fun export(document: DocumentUri): Int

    /** Reads and validates [document] and counts entries new to this device and those already here. */
    suspend fun prepareImport(document: DocumentUri): PreparedEntryImport

    /** Stores the prepared entries that are still absent; counts are taken again at this moment. */
    suspend fun importEntries(prepared: PreparedEntryImport): EntryImportResult
}

sealed class EntryArchiveException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    class ReadDocument(cause: Throwable? = null) : EntryArchiveException("The document could not be read", cause)
    class WriteDocument(cause: Throwable? = null) : EntryArchiveException("The document could not be written", cause)
    class InvalidArchive(message: String, cause: Throwable? = null) : EntryArchiveException(message, cause)
    class UnsupportedArchive(message: String) : EntryArchiveException(message)
    class EntryLimitExceeded(limit: Int) : EntryArchiveException("The archive holds more than $limit entries")
    class ArchiveSizeLimitExceeded(limit: Long) : EntryArchiveException("The archive is larger than $limit bytes")
    class Storage(cause: Throwable? = null) : EntryArchiveException("Entries could not be read or stored", cause)
}
