/*
 * Checks that RoomPatternsAnalysisRepository stores one discovery checkpoint for a relationship
 * pattern on the first analysis and leaves it untouched on a later run. On that later run, the
 * engine reports the pattern's historical checkpoint and a prospective validation status. The
 * entry source is a stub whose two observe methods return one MutableStateFlow, so setting its
 * value feeds the next run. The engine lambda reads the local now on every call, so reassigning
 * now moves the engine's clock, while the repository itself is given the system clock.
 */
package com.dalvano.app.data.analysis

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalvano.app.core.analysis.commonoccurrence.CommonOccurrenceCandidateWeights
import com.dalvano.app.core.analysis.patterns.PatternKind
import com.dalvano.app.core.analysis.patterns.PatternsAnalysisEngine
import com.dalvano.app.core.analysis.patterns.PatternsAnalysisPolicy
import com.dalvano.app.core.analysis.patterns.journalWithRelationship
import com.dalvano.app.core.model.EntryValues
import com.dalvano.app.core.model.SynchronicityEntry
import com.dalvano.app.core.model.UpdateEntryCommand
import com.dalvano.app.data.local.SyncPointDatabase
import com.dalvano.app.data.repository.EntryRepository
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class RoomPatternsAnalysisRepositoryTest {
    @Test
    fun discoveryCheckpointIsKeptAndValidatedOnALaterRun(): Unit = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), SyncPointDatabase::class.java).build()
        val entries = MutableStateFlow(journalWithRelationship(40))
        // get returns null and the write methods throw NotImplementedError, so any write during
        // analysis would fail the test.
        val entryRepository = object : EntryRepository {
            override fun observeTimeline() = entries
            override fun observeAllForAnalysis() = entries
            override suspend fun get(id: String): SynchronicityEntry? = null
            override suspend fun create(values: EntryValues): SynchronicityEntry = TODO()
            override suspend fun update(command: UpdateEntryCommand): SynchronicityEntry? = TODO()
            override suspend fun delete(id: String) = TODO()
        }
        // A var captured by the engine lambda, so each later reassignment is seen by the next
        // analysis.
        var now = Instant.parse("2026-02-11T10:00:00Z")
        val repository = RoomPatternsAnalysisRepository(
            entryRepository, db.analysisCheckpointDao(), PatternsAnalysisPolicy.production, Clock.systemUTC(), { ZoneOffset.UTC },
            emptyFlow(), flowOf(CommonOccurrenceCandidateWeights.neutral()), Dispatchers.Unconfined,
        ) { list, checkpoints, version, weights ->
            PatternsAnalysisEngine(Clock.fixed(now, ZoneOffset.UTC), { ZoneOffset.UTC }, PatternsAnalysisPolicy.production, Dispatchers.Unconfined)
                .analyze(list, checkpoints, version, weights)
        }
        try {
            val first = repository.latestSnapshot()
            // single() requires exactly one stored checkpoint after the first run; its patternId
            // selects the matching pattern from the snapshot.
            val stored = db.analysisCheckpointDao().getAll().single()
            val relationship = first.patterns.single { it.id == stored.patternId }
            assertEquals(PatternKind.Relationship, relationship.kind)
            // The discovery time comes from the engine's fixed clock, not from the system clock
            // passed to the repository.
            assertEquals(now.toEpochMilli(), stored.discoveredAtEpochMs)

            // Thirty days later, with entries recorded after the discovery, the checkpoint stays as it was.
            now = Instant.parse("2026-03-13T10:00:00Z")
            entries.value = journalWithRelationship(70)
            val second = repository.latestSnapshot()
            // Equality with a one-element list also rules out a second checkpoint having been
            // added.
            assertEquals(listOf(stored), db.analysisCheckpointDao().getAll())
            val validated = second.patterns.single { it.id == stored.patternId }.metrics
            // The validated metrics refer back to the stored checkpoint by its pattern key.
            assertEquals(stored.patternKey, validated.historicalCheckpoint?.canonicalKey)
            assertNotNull(validated.prospectiveValidationStatus)
        } finally {
            db.close()
        }
    }
}
