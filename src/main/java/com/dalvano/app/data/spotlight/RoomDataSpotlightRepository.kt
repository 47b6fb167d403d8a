/*
 * Keeps one stored spotlight, about the newest entry, in step with entries, semantic results and
 * provider state. observeSpotlight emits that row while a side coroutine runs update on each input
 * change. refresh runs update once and lets its errors reach the caller. update hashes a request
 * built from the newest entry and its completed themes. It calls the provider only when the stored
 * row does not match, needs another try, or force is set.
 */
package com.dalvano.app.data.spotlight

import com.dalvano.app.core.analysis.semantic.SemanticAnalysisStatus
import com.dalvano.app.core.analysis.semantic.SemanticFailure
import com.dalvano.app.core.analysis.semantic.SemanticServiceState
import com.dalvano.app.core.analysis.spotlight.DataSpotlightContent
import com.dalvano.app.core.analysis.spotlight.DataSpotlightKind
import com.dalvano.app.core.analysis.spotlight.DataSpotlightProvider
import com.dalvano.app.core.analysis.spotlight.DataSpotlightProviderOutcome
import com.dalvano.app.core.analysis.spotlight.DataSpotlightRecord
import com.dalvano.app.core.analysis.spotlight.DataSpotlightRepository
import com.dalvano.app.core.analysis.spotlight.DataSpotlightRequest
import com.dalvano.app.core.analysis.spotlight.DataSpotlightStatus
import com.dalvano.app.core.model.SynchronicityEntry
import com.dalvano.app.core.model.SynchronicitySource
import com.dalvano.app.core.model.TimeGapCategory
import com.dalvano.app.data.local.DataSpotlightDao
import com.dalvano.app.data.local.entity.DataSpotlightEntity
import com.dalvano.app.data.repository.EntryRepository
import com.dalvano.app.data.semantic.RoomSemanticAnalysisRepository
import com.google.gson.Gson
import java.security.MessageDigest
import java.time.Clock
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The single data_spotlights row, about the newest entry. It is generated again when that entry,
 * its semantic themes or the prompt versions change, when the service turns Ready after an
 * unavailable attempt, and on refresh(force = true). With no entries there is no row.
 */
class RoomDataSpotlightRepository(
    private val entryRepository: EntryRepository,
    private val semanticAnalysisRepository: RoomSemanticAnalysisRepository,
    private val dao: DataSpotlightDao,
    private val provider: DataSpotlightProvider,
    private val clock: Clock,
    private val computationDispatcher: CoroutineDispatcher,
) : DataSpotlightRepository {
    private val gson = Gson()
    /**
     * update runs under this lock, so a refresh and a background run never interleave their read
     * of the row with the pending and result writes.
     */
    private val updateLock = Mutex()

    override val serviceState: StateFlow<SemanticServiceState> get() = provider.state

    override fun observeSpotlight(): Flow<DataSpotlightRecord?> = channelFlow {
        launch {
            // Only the entry list is passed on, because update reads the semantic record and
            // provider state itself. combine waits until each flow has emitted once, and conflate
            // keeps just the newest list while an update runs.
            combine(entryRepository.observeAllForAnalysis(), semanticAnalysisRepository.observeAll(), provider.state) { entries, _, _ -> entries }
                .conflate()
                .collect { entries ->
                    // A background attempt that fails leaves the row as it is; refresh reports errors.
                    try {
                        update(entries, force = false)
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown so that stopping collection ends this loop
                        // instead of being swallowed by the catch below.
                        throw error
                    } catch (_: Exception) {
                    }
                }
        }
        dao.observe(SINGLETON_ID).collect { send(it?.toRecord()) }
    }.flowOn(computationDispatcher)

    override suspend fun refresh(force: Boolean) = withContext(computationDispatcher) {
        // Takes one snapshot of the entries; unlike the background path, exceptions from update
        // reach the caller.
        update(entryRepository.observeAllForAnalysis().first(), force)
    }

    private suspend fun update(entries: List<SynchronicityEntry>, force: Boolean) = updateLock.withLock {
        // The newest entry is chosen by createdAt, with ties broken by the larger id. An empty
        // list returns without writing anything.
        val source = entries.maxWithOrNull(compareBy({ it.createdAt }, { it.id })) ?: return@withLock
        val semantic = semanticAnalysisRepository.observe(source.id).first()
        // Themes count only once analysis is COMPLETE; otherwise the list is empty, so themes
        // arriving later change the fingerprint.
        val themes = semantic?.takeIf { it.status == SemanticAnalysisStatus.COMPLETE }?.content?.canonicalThemes.orEmpty()
        val request = source.toRequest(themes)
        val fingerprint = fingerprint(request)
        // A stored row for another entry or another fingerprint is treated as absent, so a newer
        // entry or changed input reruns and restarts attemptCount at 1.
        val existing = dao.get(SINGLETON_ID)?.takeIf { it.sourceEntryId == source.id && it.inputFingerprint == fingerprint }
        // && binds tighter than ||, so the Ready check applies only to UNAVAILABLE rows. A
        // matching COMPLETE or FAILED row is left alone unless forced.
        val rerun = existing == null || existing.statusKey == DataSpotlightStatus.PENDING.storageKey ||
            existing.statusKey == DataSpotlightStatus.UNAVAILABLE.storageKey && provider.state.value is SemanticServiceState.Ready
        if (!force && !rerun) return@withLock
        // The count carries over only for the same entry and fingerprint: a stored 2 becomes 3,
        // otherwise it starts at 1.
        val pending = DataSpotlightEntity(
            SINGLETON_ID, source.id, DataSpotlightStatus.PENDING.storageKey, fingerprint, null, null,
            DataSpotlightPromptBuilder.PROMPT_VERSION, DataSpotlightPromptBuilder.SCHEMA_VERSION, null, null,
            (existing?.attemptCount ?: 0) + 1, clock.millis(),
        )
        // Written before the provider call so observers see PENDING during generation. If generate
        // throws or is cancelled, the row stays PENDING and the next update reruns it.
        dao.upsert(pending)
        dao.upsert(
            when (val outcome = provider.generate(request)) {
                is DataSpotlightProviderOutcome.Success -> pending.copy(
                    statusKey = DataSpotlightStatus.COMPLETE.storageKey,
                    statement = statement(outcome.content, request),
                    model = outcome.modelVersion,
                    generatedAtEpochMs = clock.millis(),
                )
                is DataSpotlightProviderOutcome.Failure ->
                    pending.copy(statusKey = DataSpotlightStatus.FAILED.storageKey, failureKey = outcome.failure.storageKey)
                // An UNAVAILABLE row is retried once provider.state turns Ready, because that
                // state also drives the combine above.
                DataSpotlightProviderOutcome.Unavailable -> pending.copy(statusKey = DataSpotlightStatus.UNAVAILABLE.storageKey)
            },
        )
    }

    /**
     * Only EXACT_SHARED_WORD uses the model's focus; every other kind quotes a field of the
     * request. For example, TAGS with tags [dreams, numbers] gives "This coincidence is tagged
     * dreams, numbers." SHARED_THEME reads the first theme, so it needs a non-empty list.
     */
    private fun statement(content: DataSpotlightContent, request: DataSpotlightRequest): String = when (content.kind) {
        DataSpotlightKind.EXACT_SHARED_WORD -> "The word “${content.focus}” appears in both the trigger and the matching event."
        DataSpotlightKind.SHARED_THEME -> "This coincidence centres on ${request.themes.first()}."
        DataSpotlightKind.PLACE -> "This coincidence happened at ${request.location}."
        DataSpotlightKind.PEOPLE -> "This coincidence involved ${request.people.joinToString()}."
        DataSpotlightKind.TAGS -> "This coincidence is tagged ${request.tags.joinToString()}."
        DataSpotlightKind.TIME_GAP -> "The match came after a gap of ${request.timeGap}."
        DataSpotlightKind.SOURCE -> "The matching event came through ${request.source}."
    }

    private fun fingerprint(request: DataSpotlightRequest): String {
        // The two labels and the request JSON are joined by newlines and hashed with SHA-256 into
        // 64 lowercase hex characters. This Gson omits null fields.
        val input = listOf(DataSpotlightPromptBuilder.PROMPT_VERSION, DataSpotlightPromptBuilder.SCHEMA_VERSION, gson.toJson(request))
        return MessageDigest.getInstance("SHA-256").digest(input.joinToString("\n").toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * source is customSource when set; otherwise it is the source's storage key with underscores
     * as spaces, and null for Other.
     */
    private fun SynchronicityEntry.toRequest(themes: List<String>) = DataSpotlightRequest(
        sourceEntryId = id,
        triggerEvent = triggerEvent,
        matchingEvent = matchingEvent,
        source = customSource ?: source.takeIf { it != SynchronicitySource.Other }?.storageKey?.replace('_', ' '),
        location = location,
        people = people,
        tags = tags,
        timeGap = when (timeGap.category) {
            TimeGapCategory.Unspecified -> null
            // A custom gap becomes whole seconds, so a 90-second duration gives "90 seconds"; a
            // missing duration gives null.
            TimeGapCategory.Custom -> timeGap.customDuration?.let { "${it.seconds} seconds" }
            else -> timeGap.category.storageKey.replace('_', ' ')
        },
        themes = themes,
    )

    private fun DataSpotlightEntity.toRecord() = DataSpotlightRecord(
        sourceEntryId = sourceEntryId,
        status = DataSpotlightStatus.fromStorageKey(statusKey),
        inputFingerprint = inputFingerprint,
        statement = statement,
        model = model,
        promptVersion = promptVersion,
        schemaVersion = schemaVersion,
        generatedAt = generatedAtEpochMs?.let(Instant::ofEpochMilli),
        failure = SemanticFailure.fromStorageKey(failureKey),
        attemptCount = attemptCount,
        lastAttemptAt = Instant.ofEpochMilli(lastAttemptAtEpochMs),
    )

    companion object {
        const val SINGLETON_ID = 1
    }
}
