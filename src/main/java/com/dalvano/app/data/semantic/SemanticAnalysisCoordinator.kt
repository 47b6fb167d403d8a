package com.dalvano.app.data.semantic

import com.dalvano.app.core.analysis.semantic.SemanticServiceState
import com.dalvano.app.core.model.SynchronicityEntry
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Keeps semantic analyses current: on each change of the entries it marks changed ones STALE and,
 * while the provider reads Ready (consent given), analyses those that need it, one at a time.
 * Work errors go to onWorkFailure; only a failing entries flow ends the collection.
 */
class SemanticAnalysisCoordinator(
    private val repository: RoomSemanticAnalysisRepository,
    private val entries: Flow<List<SynchronicityEntry>>,
    computationDispatcher: CoroutineDispatcher,
    private val onWorkFailure: (Throwable) -> Unit,
) {
    private val scope = CoroutineScope(SupervisorJob() + computationDispatcher)
    private var job: Job? = null

    @Synchronized
    fun start() {
        if (job != null) return
        job = scope.launch {
            combine(entries, repository.providerState) { list, state -> list to state }
                .catch { onWorkFailure(it) }
                .collectLatest { (list, state) ->
                    reportingFailures {
                        repository.markStale(list)
                        if (state is SemanticServiceState.Ready) {
                            repository.entriesNeedingAnalysis(list).forEach { repository.analyze(it) }
                        }
                    }
                }
        }
    }

    /** Analyses the entry again, whatever its row says. */
    fun retry(entryId: String) {
        scope.launch { reportingFailures { repository.analyze(entryId, force = true) } }
    }

    fun close() {
        scope.cancel()
    }

    private suspend fun reportingFailures(block: suspend () -> Unit) {
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            onWorkFailure(error)
        }
    }
}
