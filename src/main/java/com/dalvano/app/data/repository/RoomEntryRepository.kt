package com.dalvano.app.data.repository

import android.database.SQLException
import androidx.sqlite.SQLiteException
import com.dalvano.app.core.model.EntryValues
import com.dalvano.app.core.model.SynchronicityEntry
import com.dalvano.app.core.model.SynchronicitySource
import com.dalvano.app.core.model.SynchronicityType
import com.dalvano.app.core.model.TimeGap
import com.dalvano.app.core.model.TimeGapCategory
import com.dalvano.app.core.model.UpdateEntryCommand
import com.dalvano.app.core.validation.EntryValidationResult
import com.dalvano.app.core.validation.EntryValidator
import com.dalvano.app.core.validation.normalizeIdentity
import com.dalvano.app.data.archive.EntryArchiveRepository
import com.dalvano.app.data.archive.EntryImportResult
import com.dalvano.app.data.local.SyncPointDatabase
import com.dalvano.app.data.local.entity.CustomEventTypeEntity
import com.dalvano.app.data.local.entity.CustomSourceEntity
import com.dalvano.app.data.local.entity.EntryPersonCrossRefEntity
import com.dalvano.app.data.local.entity.EntryTagCrossRefEntity
import com.dalvano.app.data.local.entity.PersonEntity
import com.dalvano.app.data.local.entity.SynchronicityEntryEntity
import com.dalvano.app.data.local.entity.TagEntity
import com.dalvano.app.data.local.relation.EntryPersonLink
import com.dalvano.app.data.local.relation.EntryTagLink
import com.dalvano.app.data.local.relation.EntryWithRelations
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * Entries in Room: each entry is written with its tags, people, custom types and source in one
 * transaction; modifiedAt moves on every edit; database failures become [StorageException].
 */
class RoomEntryRepository(
    database: SyncPointDatabase,
    private val validator: EntryValidator,
    private val clock: Clock
) : EntryRepository, EntryArchiveRepository {
    private val dao = database.entryDao()

    /**
     * Reverses the oldest-first list instead of running a second query, so both flows share one
     * DAO query and the timeline mirrors it exactly, ties included.
     */
    override fun observeTimeline(): Flow<List<SynchronicityEntry>> =
        observeAllForAnalysis().map { it.asReversed() }

    /**
     * Only database exceptions are wrapped; any other error from the query or the mapping is
     * rethrown as it was.
     */
    override fun observeAllForAnalysis(): Flow<List<SynchronicityEntry>> =
        dao.observeAll()
            .map { graphs -> graphs.map { it.toDomain() } }
            .catch { throw if (it.isStorageFailure()) StorageException(it.message, it) else it }

    override suspend fun get(id: String): SynchronicityEntry? = storage { dao.getById(id)?.toDomain() }

    /**
     * Validation runs before any storage work, so invalid values throw IllegalArgumentException
     * and nothing is written.
     */
    override suspend fun create(values: EntryValues): SynchronicityEntry {
        val now = now()
        // createdAt and modifiedAt share one instant, so a new entry reads as never edited.
        val entry = validated(values).toEntry(UUID.randomUUID().toString(), createdAt = now, modifiedAt = now)
        storage {
            // insertIfAbsent returns how many of the given entries it inserted. With one fresh
            // UUID, any result other than 1 means nothing was stored, so this throws instead of
            // returning an entry that was not saved.
            if (dao.insertIfAbsent(listOf(entry.toGraph()), entry.customEventTypes(), entry.customSources()) != 1) {
                throw StorageException("Entry ${entry.id} already exists")
            }
        }
        return entry
    }

    override suspend fun update(command: UpdateEntryCommand): SynchronicityEntry? {
        val values = validated(command.values)
        return storage {
            val existing = dao.getById(command.id) ?: return@storage null
            // Keeps the stored createdAt and takes a fresh modifiedAt.
            val entry = values.toEntry(command.id, Instant.ofEpochMilli(existing.entry.createdAtEpochMs), now())
            // Returns null, the same as a missing entry, when the DAO reports that no row changed.
            entry.takeIf { dao.update(entry.toGraph(), entry.customEventTypes(), entry.customSources()) == 1 }
        }
    }

    override suspend fun delete(id: String) {
        storage { dao.deleteById(id) }
    }

    override suspend fun exportEntries(): List<SynchronicityEntry> = storage { dao.getAll().map { it.toDomain() } }

    override suspend fun existingEntryIds(ids: Collection<String>): Set<String> =
        storage { dao.getExistingIds(ids.toList()).toSet() }

    override suspend fun importEntries(entries: List<SynchronicityEntry>): EntryImportResult {
        val imported = storage {
            dao.insertIfAbsent(
                entries.map { it.toGraph() },
                entries.flatMap { it.customEventTypes() },
                entries.flatMap { it.customSources() }
            )
        }
        // Every entry not inserted counts as skipped: importing 5 entries whose ids already
        // include 2 stored ones gives importedCount 3 and skippedCount 2.
        return EntryImportResult(importedCount = imported, skippedCount = entries.size - imported)
    }

    /**
     * Cut to milliseconds because times are stored as epoch milliseconds, so the entry returned
     * from create or update equals the one read back later.
     */
    private fun now(): Instant = clock.instant().truncatedTo(ChronoUnit.MILLIS)

    /**
     * Stores the values the validator returns, not the input, so any normalising the validator
     * does is what gets saved.
     */
    private fun validated(values: EntryValues): EntryValues =
        when (val result = validator.validate(values)) {
            is EntryValidationResult.Valid -> result.values
            is EntryValidationResult.Invalid -> throw IllegalArgumentException("Invalid entry: ${result.errors}")
        }

    /**
     * CancellationException is an Exception but not a database one, so it is rethrown unchanged
     * and cancellation still propagates.
     */
    private suspend fun <T> storage(block: suspend () -> T): T =
        try {
            block()
        } catch (failure: Exception) {
            throw if (failure.isStorageFailure()) StorageException(failure.message, failure) else failure
        }

    private fun Throwable.isStorageFailure(): Boolean = this is SQLException || this is SQLiteException
}

/**
 * eventAt is cut to milliseconds for the same round-trip reason as now(). The positional arguments
 * must follow SynchronicityEntry's constructor order.
 */
private fun EntryValues.toEntry(id: String, createdAt: Instant, modifiedAt: Instant) = SynchronicityEntry(
    id, eventAt.truncatedTo(ChronoUnit.MILLIS), eventZoneId, createdAt, modifiedAt, triggerEvent, matchingEvent,
    type, matchingType, triggerCustomType, matchingCustomType, timeGap, source, customSource, significance,
    notes, location, tags, people
)

/**
 * Each custom name becomes a dictionary row keyed by its normalised identity, keeping the typed
 * spelling for display. When both custom types are null the list is empty.
 */
private fun SynchronicityEntry.customEventTypes(): List<CustomEventTypeEntity> =
    listOfNotNull(triggerCustomType, matchingCustomType).map { CustomEventTypeEntity(normalizeIdentity(it), it) }

private fun SynchronicityEntry.customSources(): List<CustomSourceEntity> =
    listOfNotNull(customSource).map { CustomSourceEntity(normalizeIdentity(it), it) }

/**
 * Enums are stored by storageKey. The custom gap is stored as milliseconds, or null when the gap
 * has no custom duration. A location that normalises to an empty string gets a null key.
 */
private fun SynchronicityEntry.toGraph() = EntryWithRelations(
    entry = SynchronicityEntryEntity(
        id = id,
        eventAtEpochMs = eventAt.toEpochMilli(),
        eventZoneId = eventZoneId,
        createdAtEpochMs = createdAt.toEpochMilli(),
        modifiedAtEpochMs = modifiedAt.toEpochMilli(),
        triggerEvent = triggerEvent,
        matchingEvent = matchingEvent,
        timeGapCategoryKey = timeGap.category.storageKey,
        customTimeGapMs = timeGap.customDuration?.toMillis(),
        typeKey = type.storageKey,
        matchingTypeKey = matchingType.storageKey,
        triggerCustomType = triggerCustomType,
        matchingCustomType = matchingCustomType,
        sourceKey = source.storageKey,
        customSource = customSource,
        significance = significance,
        notes = notes,
        locationText = location,
        locationNormalizedKey = location?.let(::normalizeIdentity)?.takeIf { it.isNotEmpty() }
    ),
    tagLinks = tags.mapIndexed { position, name ->
        val key = normalizeIdentity(name)
        // The list index is stored as the link's position, so tag order survives a round trip. The
        // link and the tag row share the normalised key.
        EntryTagLink(EntryTagCrossRefEntity(id, key, position), TagEntity(key, name))
    },
    personLinks = people.mapIndexed { position, name ->
        val key = normalizeIdentity(name)
        EntryPersonLink(EntryPersonCrossRefEntity(id, key, position), PersonEntity(key, name))
    }
)

/**
 * Rebuilds instants from epoch milliseconds and enums from their storage keys. A tag or person
 * whose dictionary row is missing falls back to the normalised key held in its link.
 */
private fun EntryWithRelations.toDomain() = SynchronicityEntry(
    id = entry.id,
    eventAt = Instant.ofEpochMilli(entry.eventAtEpochMs),
    eventZoneId = entry.eventZoneId,
    createdAt = Instant.ofEpochMilli(entry.createdAtEpochMs),
    modifiedAt = Instant.ofEpochMilli(entry.modifiedAtEpochMs),
    triggerEvent = entry.triggerEvent,
    matchingEvent = entry.matchingEvent,
    type = SynchronicityType.fromStorageKey(entry.typeKey),
    matchingType = SynchronicityType.fromStorageKey(entry.matchingTypeKey),
    triggerCustomType = entry.triggerCustomType,
    matchingCustomType = entry.matchingCustomType,
    timeGap = TimeGap(TimeGapCategory.fromStorageKey(entry.timeGapCategoryKey), entry.customTimeGapMs?.let(Duration::ofMillis)),
    source = SynchronicitySource.fromStorageKey(entry.sourceKey),
    customSource = entry.customSource,
    significance = entry.significance,
    notes = entry.notes,
    location = entry.locationText,
    tags = tagLinks.map { it.dictionary?.displayName ?: it.crossRef.tagId },
    people = personLinks.map { it.dictionary?.displayName ?: it.crossRef.personId }
)
