/*
 * Exercises semantic analysis and the data spotlight over an in-memory database. With consent
 * allowed, SemanticAnalysisCoordinator and the Firebase provider analyse a new entry, and the
 * stored content equals the parse of a reply from a model built the same way. With consent
 * declined, the record ends UNAVAILABLE without provenance. RecordingClient drives two more tests:
 * one checks the single repair retry on an unparsable reply, and one checks that a spotlight
 * statement is built from the reply's kind and focus and is regenerated on a forced refresh.
 */
package com.dalvano.app.data.semantic

import android.app.Application
import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalvano.app.core.analysis.semantic.SemanticAnalysisRecord
import com.dalvano.app.core.analysis.semantic.SemanticAnalysisRequest
import com.dalvano.app.core.analysis.semantic.SemanticAnalysisStatus
import com.dalvano.app.core.analysis.semantic.SemanticCandidate
import com.dalvano.app.core.analysis.semantic.SemanticFailure
import com.dalvano.app.core.analysis.semantic.SemanticServiceState
import com.dalvano.app.core.analysis.spotlight.DataSpotlightStatus
import com.dalvano.app.core.model.EntryValues
import com.dalvano.app.core.model.SynchronicityEntry
import com.dalvano.app.core.privacy.CloudConsent
import com.dalvano.app.core.privacy.CloudConsentDecision
import com.dalvano.app.core.privacy.CloudConsentGate
import com.dalvano.app.core.validation.EntryValidator
import com.dalvano.app.data.local.SyncPointDatabase
import com.dalvano.app.data.repository.RoomEntryRepository
import com.dalvano.app.data.spotlight.GeminiDataSpotlightProvider
import com.dalvano.app.data.spotlight.RoomDataSpotlightRepository
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.ai.ai
import com.google.firebase.ai.type.content
import com.google.firebase.ai.type.generationConfig
import java.time.Clock
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

// A plain Application: each test joins its own pieces instead of starting the app's container.
@Config(application = Application::class)
@RunWith(AndroidJUnit4::class)
class CloudAnalysisTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val database = Room.inMemoryDatabaseBuilder(context, SyncPointDatabase::class.java).build()
    private val entries = RoomEntryRepository(database, EntryValidator(), Clock.systemUTC())
    private val values = EntryValues(
        eventAt = Instant.parse("2026-03-01T09:00:00Z"), eventZoneId = "UTC",
        triggerEvent = "Thought about an owl", matchingEvent = "An owl flew past the window", location = "Garden",
    )

    @After
    fun close() = database.close()

    /**
     * Each call makes a new gate over a consent flow that the test never changes.
     */
    private fun gate(decision: CloudConsentDecision) = CloudConsentGate(MutableStateFlow(CloudConsent(decision)))

    private fun repository(provider: com.dalvano.app.core.analysis.semantic.SemanticAnalysisProvider) =
        RoomSemanticAnalysisRepository(entries, database.semanticAnalysisDao(), provider, { null }, Clock.systemUTC(), Dispatchers.IO)

    /**
     * Waits for the first value that matches predicate, failing after 10 seconds instead of
     * hanging.
     */
    private suspend fun <T> Flow<T>.await(predicate: (T) -> Boolean): T = withTimeout(10_000) { first(predicate) }

    @Test
    fun savedEntryIsAnalysedFromTheModelReplyWhileConsentAllows() = runBlocking {
        val repository = repository(FirebaseGeminiProviderFactory.create(context, gate(CloudConsentDecision.ALLOWED)))
        // The error lambda rethrows whatever it receives, so a coordinator failure surfaces in the
        // test.
        val coordinator = SemanticAnalysisCoordinator(repository, entries.observeAllForAnalysis(), Dispatchers.IO) { throw it }
        // start runs before create, so the new entry arrives through observeAllForAnalysis while
        // the coordinator is already collecting.
        coordinator.start()
        val entry = entries.create(values)
        val record = repository.observe(entry.id).await { it?.status == SemanticAnalysisStatus.COMPLETE }!!
        coordinator.close()

        // Builds a model configured with JSON output, the semantic response schema and the system
        // instruction, to get a reference reply for the same prompt.
        val model = Firebase.ai(FirebaseApp.getApps(context).first()).generativeModel(
            modelName = "gemini-3.5-flash-lite",
            generationConfig = generationConfig {
                responseMimeType = "application/json"
                responseSchema = GeminiSemanticSchema.response
            },
            systemInstruction = content { text(SemanticPromptBuilder.SYSTEM_INSTRUCTION) },
        )
        // The request carries the entry as a candidate and an empty list, matching the empty set
        // given to the parser below.
        val prompt = SemanticPromptBuilder().build(SemanticAnalysisRequest(entry.candidate(), emptyList()))
        val reply = FirebaseGeminiStructuredClient(model).generate(prompt, null)!!
        assertEquals(SemanticResponseParser().parse(reply, emptySet()), record.content)
        // Provenance joins the model name and a prompt identifier with a colon.
        assertEquals("gemini-3.5-flash-lite:syncpoint-structured-semantic-v1", record.provenance!!.model)
        assertEquals(1, record.attemptCount)
    }

    @Test
    fun declinedConsentSendsNothing() = runBlocking {
        val provider = FirebaseGeminiProviderFactory.create(context, gate(CloudConsentDecision.DECLINED))
        val repository = repository(provider)
        val coordinator = SemanticAnalysisCoordinator(repository, entries.observeAllForAnalysis(), Dispatchers.IO) { throw it }
        coordinator.start()
        val entry = entries.create(values)
        // An explicit retry requests an analysis attempt for this entry under declined consent.
        coordinator.retry(entry.id)
        val record = repository.observe(entry.id).await { it?.status == SemanticAnalysisStatus.UNAVAILABLE }
        coordinator.close()

        // A reply from the model would have completed the record.
        assertEquals(SemanticServiceState.Unavailable, provider.state.value)
        // One attempt is still counted even though nothing reached the model.
        assertEquals(1, record!!.attemptCount)
        assertNull(record.provenance)
    }

    @Test
    fun unparsableReplyIsRepairedOnceThenStoredAsFailed() = runBlocking {
        // Every call returns the same text, so the repair attempt fails as well.
        val client = RecordingClient("not json")
        val repository = repository(GeminiSemanticAnalysisProvider(client, MutableStateFlow(SemanticServiceState.Ready("m"))))
        val entry = entries.create(values)
        // analyze is called directly without a coordinator, so the record is read once afterwards
        // instead of awaited.
        repository.analyze(entry.id)

        val record: SemanticAnalysisRecord = repository.observe(entry.id).first()!!
        // The first call carries no repair instruction and the second carries REPAIR_INSTRUCTION;
        // no third call is made.
        assertEquals(listOf(null, GeminiSemanticAnalysisProvider.REPAIR_INSTRUCTION), client.repairs)
        assertEquals(SemanticAnalysisStatus.FAILED, record.status)
        assertEquals(SemanticFailure.INVALID_RESPONSE, record.failure)
    }

    @Test
    fun spotlightIsGeneratedFromTheNewestEntryAndRefreshedOnRequest() = runBlocking {
        val client = RecordingClient("""{"kind":"place","focus":""}""")
        // The semantic repository gets an Unavailable provider and a client that replies with an
        // empty string, so the spotlight text can come only from its own client.
        val semantic = repository(GeminiSemanticAnalysisProvider(RecordingClient(""), MutableStateFlow(SemanticServiceState.Unavailable)))
        val spotlight = RoomDataSpotlightRepository(
            entries, semantic, database.dataSpotlightDao(),
            GeminiDataSpotlightProvider(client, MutableStateFlow(SemanticServiceState.Ready("m"))), Clock.systemUTC(), Dispatchers.IO,
        )
        entries.create(values)
        val first = spotlight.observeSpotlight().await { it?.status == DataSpotlightStatus.COMPLETE }!!
        // A place kind with an empty focus yields a statement built from the entry's location.
        assertEquals("This coincidence happened at Garden.", first.statement)

        client.reply = """{"kind":"exact_shared_word","focus":"owl"}"""
        // force = true regenerates even though a COMPLETE spotlight exists, and the reply now
        // names a word shared by both events.
        spotlight.refresh(force = true)
        val second = spotlight.observeSpotlight().first()!!
        assertEquals("The word “owl” appears in both the trigger and the matching event.", second.statement)
        // The forced refresh counts as a second attempt on the same spotlight.
        assertEquals(2, second.attemptCount)
    }

    /**
     * Maps an entry onto SemanticCandidate, passing its enum fields by storageKey.
     */
    private fun SynchronicityEntry.candidate() = SemanticCandidate(
        id, triggerEvent, matchingEvent, type.storageKey, matchingType.storageKey, source.storageKey, location, tags, people, notes,
    )

    /**
     * Returns a settable reply and records each call's repair instruction in order, null where
     * none was given.
     */
    private class RecordingClient(var reply: String) : GeminiStructuredClient {
        val repairs = mutableListOf<String?>()

        override suspend fun generate(prompt: String, repairInstruction: String?): String {
            repairs += repairInstruction
            return reply
        }
    }
}
