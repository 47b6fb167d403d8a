/*
 * Moves entries between the entry store and a user-chosen document through the ContentResolver.
 * Export reads every entry, encodes it with the codec and writes the bytes in one go. Import has
 * two steps: prepareImport reads the document under a byte cap, decodes it and counts the ids
 * already stored, then importEntries hands the same entries to the repository. All work runs on
 * ioDispatcher, and storage, I/O and permission failures are rethrown as EntryArchiveException
 * subtypes.
 */
package com.dalvano.app.data.archive

import android.content.ContentResolver
import android.net.Uri
import com.dalvano.app.data.repository.StorageException
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads and writes archive documents through the [ContentResolver]. */
class AndroidEntryArchiveManager(
    private val contentResolver: ContentResolver,
    private val archiveRepository: EntryArchiveRepository,
    private val codec: EntryArchiveCodec,
    private val clock: Clock,
    private val currentZoneProvider: () -> ZoneId,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : EntryArchiveManager {
    /**
     * The date is the local date in the current zone, which LocalDate prints in ISO year-month-day
     * form.
     */
    override fun suggestedExportFileName(): String =
        "syncpoint-entries-${LocalDate.now(clock.withZone(currentZoneProvider()))}.json"

    override suspend fun export(document: DocumentUri): Int = withContext(ioDispatcher) {
        val entries = storage { archiveRepository.exportEntries() }
        // Encoding happens before the document is opened, so a failure while reading entries
        // leaves the document untouched.
        val bytes = codec.encode(entries, clock.instant())
        try {
            // "wt" truncates: with "w" some providers keep old bytes past the new end.
            val stream = contentResolver.openOutputStream(Uri.parse(document.value), "wt")
                ?: throw EntryArchiveException.WriteDocument()
            stream.use { it.write(bytes) }
        } catch (failure: IOException) {
            throw EntryArchiveException.WriteDocument(failure)
        } catch (failure: SecurityException) {
            throw EntryArchiveException.WriteDocument(failure)
        }
        entries.size
    }

    override suspend fun prepareImport(document: DocumentUri): PreparedEntryImport = withContext(ioDispatcher) {
        val entries = codec.decode(read(document))
        // decode already rejected duplicate ids, so each id counts at most once; with 10 entries
        // of which 3 ids exist, the preview shows 7 new and 3 skipped.
        val existing = storage { archiveRepository.existingEntryIds(entries.map { it.id }) }
        val skipped = entries.count { it.id in existing }
        PreparedEntryImport(EntryImportPreview(newCount = entries.size - skipped, skippedCount = skipped), entries)
    }

    override suspend fun importEntries(prepared: PreparedEntryImport): EntryImportResult = withContext(ioDispatcher) {
        storage { archiveRepository.importEntries(prepared.entries) }
    }

    private fun read(document: DocumentUri): ByteArray = try {
        val stream = contentResolver.openInputStream(Uri.parse(document.value))
            ?: throw EntryArchiveException.ReadDocument()
        stream.use { input ->
            val output = ByteArrayOutputStream()
            // The cap is checked after each chunk, so reading stops within one 8192-byte buffer
            // past MAX_BYTES. A document of exactly MAX_BYTES is accepted.
            val buffer = ByteArray(8192)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                output.write(buffer, 0, count)
                // ArchiveSizeLimitExceeded is not an IOException, so it passes through the catches
                // below unwrapped.
                if (output.size() > EntryArchiveCodec.MAX_BYTES) {
                    throw EntryArchiveException.ArchiveSizeLimitExceeded(EntryArchiveCodec.MAX_BYTES)
                }
            }
            output.toByteArray()
        }
    } catch (failure: IOException) {
        throw EntryArchiveException.ReadDocument(failure)
    } catch (failure: SecurityException) {
        throw EntryArchiveException.ReadDocument(failure)
    }

    /**
     * Only StorageException is wrapped; other exceptions from the block propagate unchanged.
     */
    private suspend fun <T> storage(block: suspend () -> T): T = try {
        block()
    } catch (failure: StorageException) {
        throw EntryArchiveException.Storage(failure)
    }
}
