package com.dalvano.app.data.analysis

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.launch

/** Reanalyses stale entries on each invalidation, on the computation dispatcher, until closed. */
class CommonOccurrenceReanalysisCoordinator(
    private val repository: RoomCommonOccurrenceAnalysisRepository,
    private val invalidations: Flow<Unit>,
    computationDispatcher: CoroutineDispatcher,
) {
    private val scope = CoroutineScope(SupervisorJob() + computationDispatcher)
    private var job: Job? = null

    /** Idempotent; never throws: a failed run is dropped and the next invalidation runs again. */
    @Synchronized
    fun start() {
        if (job != null) return
        job = scope.launch {
            invalidations.conflate().collect {
                try {
                    repository.reanalyzeStale()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Kept out of start's caller; the rows stay stale until the next invalidation.
                }
            }
        }
    }

    fun close() {
        scope.cancel()
    }
}
