/*
 * Runs RoomEntryRepository against in-memory SyncPointDatabase instances. The tests check that
 * entries with tags and people read back whole and that an edit stamps modifiedAt from the
 * injected clock while keeping rows that reference the entry. They also check that a delete clears
 * the cross-reference rows, and that an export through AndroidEntryArchiveManager followed by an
 * import into a fresh database adds entries only once. Every database that repository() builds is
 * recorded so close() can shut them all after each test, and count() always queries the first of
 * them.
 */
package com.dalvano.app.data

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalvano.app.core.model.EntryValues
import com.dalvano.app.core.model.SynchronicitySource
import com.dalvano.app.core.model.TimeGap
import com.dalvano.app.core.model.TimeGapCategory
import com.dalvano.app.core.model.UpdateEntryCommand
import com.dalvano.app.core.validation.EntryValidator
import com.dalvano.app.data.archive.AndroidEntryArchiveManager
import com.dalvano.app.data.archive.EntryArchiveCodec
import com.dalvano.app.data.archive.DocumentUri
import com.dalvano.app.data.local.SyncPointDatabase
import com.dalvano.app.data.repository.RoomEntryRepository
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// SyncPointApplication starts the whole app; these tests need only a context.
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class EntryStorageTest {
    /**
     * A settable clock lets a test move time forward and see it in modifiedAt; withZone returns
     * itself because the zone stays UTC.
     */
    private class TestClock(var now: Instant) : Clock() {
        override fun instant(): Instant = now
        override fun getZone(): ZoneId = ZoneOffset.UTC
        override fun withZone(zone: ZoneId): Clock = this
    }

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val clock = TestClock(Instant.ofEpochMilli(1_000))
    private val databases = mutableListOf<SyncPointDatabase>()
    /**
     * Fills every optional field, including a custom type, a custom source and a Custom time gap
     * with a duration, so a round trip compares all of them.
     */
    private val values = EntryValues(
        eventAt = Instant.ofEpochMilli(500), eventZoneId = "Europe/Paris", triggerEvent = "Thought of Ann",
        matchingEvent = "Ann called", triggerCustomType = "Dream", timeGap = TimeGap(TimeGapCategory.Custom, Duration.ofMillis(1500)),
        source = SynchronicitySource.Other, customSource = "Phone", significance = 4, location = "Home",
        tags = listOf("Phone", "Family"), people = listOf("Ann", "Bob")
    )

    /**
     * Each call builds a separate in-memory database, which is how the import test gets a
     * populated source and an empty target.
     */
    private fun repository() = RoomEntryRepository(
        Room.inMemoryDatabaseBuilder(context, SyncPointDatabase::class.java).build().also { databases += it },
        EntryValidator(),
        clock
    )

    /**
     * Counts rows that the repository API does not expose by running raw SQL on the first
     * database; the table name is interpolated directly into the query.
     */
    private fun count(table: String): Long =
        databases[0].openHelper.readableDatabase.query("SELECT COUNT(*) FROM $table").use { it.moveToFirst(); it.getLong(0) }

    @After
    fun close() = databases.forEach { it.close() }

    @Test
    fun entryWithTagsAndPeopleReadsBackWhole(): Unit = runBlocking {
        val repository = repository()
        // The created entry must keep the tag order given in values.
        val created = repository.create(values)
        assertEquals(values.tags, created.tags)
        assertEquals(created, repository.get(created.id))
        assertEquals(listOf(created), repository.observeTimeline().first())
    }

    @Test
    fun editChangesModifiedAtAndKeepsLinksAndChildren(): Unit = runBlocking {
        val repository = repository()
        val created = repository.create(values)
        // Inserts a semantic analysis row for the entry directly, to see whether an update keeps
        // rows that reference it.
        databases[0].openHelper.writableDatabase.execSQL(
            "INSERT INTO semantic_analyses (entry_id, status_key, input_fingerprint, attempt_count, last_attempt_at_epoch_ms) VALUES (?, 'done', 'f', 1, 0)",
            arrayOf(created.id)
        )
        // Moving the clock from 1000 ms to 2000 ms makes the new modifiedAt distinguishable from
        // the creation time.
        clock.now = Instant.ofEpochMilli(2_000)
        val updated = repository.update(UpdateEntryCommand(created.id, values.copy(matchingEvent = "Ann wrote")))
        // Only matchingEvent and modifiedAt may differ from the created entry; the id, the
        // creation time and the links stay the same.
        assertEquals(created.copy(matchingEvent = "Ann wrote", modifiedAt = clock.now), updated)
        assertEquals(updated, repository.get(created.id))
        assertEquals(1L, count("semantic_analyses"))
    }

    @Test
    fun deleteRemovesLinks(): Unit = runBlocking {
        val repository = repository()
        val created = repository.create(values)
        repository.delete(created.id)
        assertNull(repository.get(created.id))
        // Both cross-reference tables must be empty, not just the entry row gone.
        assertEquals(0L, count("entry_tag_cross_ref") + count("entry_person_cross_ref"))
    }

    @Test
    fun exportThenImportAddsEntriesOnceAndSkipsThemAfterwards(): Unit = runBlocking {
        val source = repository()
        source.create(values)
        source.create(values.copy(triggerEvent = "Saw 11:11", tags = emptyList(), people = listOf("Bob")))
        val document = DocumentUri("content://documents/archive.json")
        val bytes = ByteArrayOutputStream()
        // The content resolver shadow writes the export into bytes and builds a fresh input stream
        // over whatever bytes hold at read time, so each import reads the exported archive.
        shadowOf(context.contentResolver).registerOutputStream(Uri.parse(document.value), bytes)
        shadowOf(context.contentResolver).registerInputStreamSupplier(Uri.parse(document.value)) { ByteArrayInputStream(bytes.toByteArray()) }
        fun manager(repository: RoomEntryRepository) =
            AndroidEntryArchiveManager(context.contentResolver, repository, EntryArchiveCodec(), clock, { ZoneOffset.UTC })
        // export returns the number of entries written, here both created entries.
        assertEquals(2, manager(source).export(document))

        val target = repository()
        // prepareImport reads the archive and previews how many entries are new before anything is
        // written.
        val prepared = manager(target).prepareImport(document)
        assertEquals(2, prepared.preview.newCount)
        assertEquals(2, manager(target).importEntries(prepared).importedCount)
        // The target's export must equal the source's, so an import keeps the ids and every field.
        assertEquals(source.exportEntries(), target.exportEntries())
        // Once the entries are imported, a fresh preview of the same archive counts both as
        // skipped.
        assertEquals(2, manager(target).prepareImport(document).preview.skippedCount)
        // Replaying the earlier prepared import, whose preview said both were new, also skips
        // both, so duplicates are refused at write time and not only in the preview.
        assertEquals(2, manager(target).importEntries(prepared).skippedCount)
    }
}
