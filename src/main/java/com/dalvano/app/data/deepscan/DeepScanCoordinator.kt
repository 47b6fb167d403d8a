/*
 * Takes a Deep Scan report from request to stored result. startNew checks the entry count and
 * whether a report is already in progress, queues a report carrying the input built from local
 * candidates, and launches run. start and retry launch run as well. run works through one report
 * at a time under a mutex: it rebuilds the candidates, fails the report if its input fingerprint
 * no longer matches, and otherwise calls complete. complete obtains the classification and
 * narrative from the provider and stores the assembled content. All launched work lives in one
 * scope on the computation dispatcher, and close cancels it.
 */
package com.dalvano.app.data.deepscan

import com.dalvano.app.core.analysis.deepscan.DeepScanCandidateEngine
import com.dalvano.app.core.analysis.deepscan.DeepScanCandidateSet
import com.dalvano.app.core.analysis.deepscan.DeepScanClassificationSet
import com.dalvano.app.core.analysis.deepscan.DeepScanFailure
import com.dalvano.app.core.analysis.deepscan.DeepScanProvider
import com.dalvano.app.core.analysis.deepscan.DeepScanProviderOutcome
import com.dalvano.app.core.analysis.deepscan.DeepScanReportAssembler
import com.dalvano.app.core.analysis.deepscan.DeepScanRepository
import com.dalvano.app.core.analysis.deepscan.MINIMUM_DEEP_SCAN_ENTRIES
import com.dalvano.app.core.analysis.patterns.PatternsAnalysisRepository
import com.dalvano.app.core.analysis.semantic.SemanticAnalysisStatus
import com.dalvano.app.core.analysis.semantic.SemanticServiceState
import com.dalvano.app.core.model.SynchronicityEntry
import com.dalvano.app.data.repository.EntryRepository
import com.dalvano.app.data.semantic.RoomSemanticAnalysisRepository

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Runs Deep Scan reports one at a time: local candidates, Gemini's classification (stored, so a
 * retry skips it), Gemini's narrative, then the assembled report. The unit reserved at queue time
 * is consumed on COMPLETE and given back on cancel.
 */
class DeepScanCoordinator(
    private val entryRepository: EntryRepository,
    private val semanticRepository: RoomSemanticAnalysisRepository,
    private val patternsRepository: PatternsAnalysisRepository,
    private val deepScanRepository: DeepScanRepository,
    private val candidateEngine: DeepScanCandidateEngine,
    private val provider: DeepScanProvider,
    private val reportAssembler: DeepScanReportAssembler,
    private val computationDispatcher: CoroutineDispatcher,
) {
    /**
     * With SupervisorJob, a run that throws does not cancel the scope or the other launched runs.
     */
    private val scope = CoroutineScope(SupervisorJob() + computationDispatcher)
    /**
     * Launched runs wait on this lock instead of interleaving, so at most one report is being
     * processed at any moment.
     */
    private val running = Mutex()
    private val started = AtomicBoolean(false)

    /** Marks reports left RUNNING by a stopped process as interrupted, then resumes queued ones. */
    fun start() {
        // compareAndSet lets only the first call launch recovery; later calls return at once.
        if (!started.compareAndSet(false, true)) return
        scope.launch {
            // A failure in interruptRunning or queuedReportIds ends recovery without reporting
            // anything. The queued ids are run one after another inside this single coroutine.
            runCatching {
                deepScanRepository.interruptRunning()
                deepScanRepository.queuedReportIds().forEach { run(it) }
            }
        }
    }

    /**
     * Afterwards no launched run continues. start cannot relaunch recovery either, because started
     * stays true.
     */
    fun close() {
        scope.cancel()
    }

    /**
     * The checks run in a fixed order: too few entries, then an existing unfinished report, then
     * entitlement. With 7 entries against a minimum of 10, the result is NeedsEntries(3), and
     * nothing is queued or reserved.
     */
    suspend fun startNew(): StartDeepScanResult = withContext(computationDispatcher) {
        val entries = entryRepository.observeAllForAnalysis().first()
        if (entries.size < MINIMUM_DEEP_SCAN_ENTRIES) {
            return@withContext StartDeepScanResult.NeedsEntries(MINIMUM_DEEP_SCAN_ENTRIES - entries.size)
        }
        deepScanRepository.observeNonterminalReport().first()?.let {
            return@withContext StartDeepScanResult.AlreadyRunning(it.id)
        }
        // The candidate input built here carries the fingerprint that run later compares. A null
        // result from queue is reported as NoEntitlement.
        val report = deepScanRepository.queue(candidates(entries).input) ?: return@withContext StartDeepScanResult.NoEntitlement
        // Launched in the coordinator's scope, so the run outlives the caller; startNew returns
        // without waiting for it.
        scope.launch { run(report.reportId) }
        StartDeepScanResult.Started(report.reportId)
    }

    /** Throws unless the report is FAILED_RETRYABLE. */
    suspend fun retry(reportId: String) {
        deepScanRepository.requeue(reportId)
        // The run is launched only after requeue returns, so a rejected retry starts nothing.
        scope.launch { run(reportId) }
    }

    /** Throws unless the report is QUEUED or FAILED_RETRYABLE. */
    suspend fun cancel(reportId: String) {
        deepScanRepository.cancel(reportId)
    }

    /**
     * Only COMPLETE semantic analyses supply themes. An analysis without content maps to an empty
     * list, and entries without an analysis are absent from the map. The latest patterns
     * snapshot's sourceVersion is passed in as well.
     */
    private suspend fun candidates(entries: List<SynchronicityEntry>): DeepScanCandidateSet {
        val themes = semanticRepository.observeAll().first()
            .filter { it.status == SemanticAnalysisStatus.COMPLETE }
            .associate { it.entryId to it.content?.canonicalThemes.orEmpty() }
        return candidateEngine.build(entries, themes, patternsRepository.latestSnapshot().sourceVersion)
    }

    private suspend fun run(reportId: String) = running.withLock {
        // An exception or a null from markRunning ends the run without any further state change.
        val report = runCatching { deepScanRepository.markRunning(reportId) }.getOrNull() ?: return@withLock
        val failure = try {
            val set = candidates(entryRepository.observeAllForAnalysis().first())
            // The candidates are rebuilt from current data. If their fingerprint differs from the
            // one stored at queue time, the report fails as INPUT_CHANGED instead of describing
            // data other than what was queued.
            if (set.input.inputFingerprint != report.inputFingerprint) {
                DeepScanFailure.INPUT_CHANGED
            } else {
                complete(reportId, set, report.providerClassification)
            }
        } catch (error: CancellationException) {
            // The report stays RUNNING; the next start marks it interrupted.
            throw error
        } catch (error: Exception) {
            // Every other exception, from the provider, the assembler or the repository, is
            // recorded as STORAGE.
            DeepScanFailure.STORAGE
        }
        // If writing the failure itself throws, the error is swallowed and the report stays
        // RUNNING until the next start.
        if (failure != null) runCatching { deepScanRepository.failRetryable(reportId, failure) }
    }

    // Returns the failure that stopped the report, or null once it is COMPLETE.
    private suspend fun complete(
        reportId: String,
        set: DeepScanCandidateSet,
        stored: DeepScanClassificationSet?,
    ): DeepScanFailure? {
        // The classification is saved as soon as it succeeds, before the narrative is requested,
        // so a later failure leaves it stored for the retry.
        val classification = stored ?: when (val outcome = provider.classify(set.candidates)) {
            is DeepScanProviderOutcome.Success -> outcome.value.also { deepScanRepository.saveClassification(reportId, it) }
            is DeepScanProviderOutcome.Failure -> return outcome.failure
            DeepScanProviderOutcome.Unavailable -> return DeepScanFailure.SERVICE_UNAVAILABLE
        }
        // This is checked even when the classification came from storage. The modelVersion of this
        // Ready state is what gets stored with the report.
        val ready = provider.state.value as? SemanticServiceState.Ready ?: return DeepScanFailure.SERVICE_UNAVAILABLE
        // Only candidates the classification keeps go to the narrative, while the assembler still
        // receives every candidate together with the classification.
        val kept = set.candidates.filter { classification.keeps(it.candidateId) }
        // Unavailable here means the provider writes no narrative: the report is worded locally.
        val explanation = when (val outcome = provider.explain(kept)) {
            is DeepScanProviderOutcome.Success -> outcome.value
            is DeepScanProviderOutcome.Failure -> return outcome.failure
            DeepScanProviderOutcome.Unavailable -> null
        }
        val content = reportAssembler.assemble(set.candidates, classification, explanation)
        deepScanRepository.complete(reportId, content, ready.modelVersion)
        return null
    }
}
