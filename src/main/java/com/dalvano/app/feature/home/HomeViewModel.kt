/*
 * Builds the home screen state by combining entry and profile flows, the data spotlight, deep-scan
 * commerce, the local dialog and message state, and refresh ticks into one HomeUiState. observe
 * cancels any earlier collection and starts a new one; init calls it, and so does retry after a
 * StorageException has turned the screen into Error. A deep-scan tap opens a dialog stored in
 * presentation, then confirming it sends a purchase effect or starts or retries a scan. Navigation
 * and purchase launches go out as effects through a buffered channel, and outcomes needing
 * explanation are set as messages.
 */
package com.dalvano.app.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalvano.app.core.analysis.SynchronicityAnalyzer
import com.dalvano.app.core.analysis.deepscan.AnalysisReport
import com.dalvano.app.core.analysis.deepscan.AnalysisReportSummary
import com.dalvano.app.core.analysis.deepscan.MINIMUM_DEEP_SCAN_ENTRIES
import com.dalvano.app.core.analysis.deepscan.ReportStatus
import com.dalvano.app.core.analysis.greetingPeriodAt
import com.dalvano.app.core.analysis.semantic.SemanticServiceState
import com.dalvano.app.core.analysis.spotlight.DataSpotlightRepository
import com.dalvano.app.core.billing.AnalysisProductCatalog
import com.dalvano.app.core.billing.BillingCatalog
import com.dalvano.app.core.billing.BillingConnectionState
import com.dalvano.app.core.billing.BillingLaunchResult
import com.dalvano.app.core.billing.EntitlementSummary
import com.dalvano.app.core.profile.ProfileRepository
import com.dalvano.app.data.deepscan.StartDeepScanResult
import com.dalvano.app.data.repository.EntryRepository
import com.dalvano.app.data.repository.StorageException
import com.dalvano.app.feature.analysis.DeepScanActionState
import com.dalvano.app.feature.analysis.DeepScanDialog
import java.time.Clock
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The home screen shows only the first three timeline entries, while the analysis and the
 * deep-scan offer use every entry.
 */
private const val RECENT_ENTRY_LIMIT = 3

/** Home: greeting, journal summary, recent entries, the data spotlight and the deep-scan offer. */
internal class HomeViewModel(
    private val repository: EntryRepository,
    private val analyzer: SynchronicityAnalyzer,
    private val profileRepository: ProfileRepository,
    private val clock: Clock,
    private val currentZoneProvider: () -> ZoneId,
    private val calendarRefreshes: Flow<Unit>,
    private val semanticModelEntryIds: Flow<Set<String>>,
    private val dataSpotlightRepository: DataSpotlightRepository,
    private val billingCatalog: Flow<BillingCatalog>,
    private val entitlementSummary: Flow<EntitlementSummary>,
    private val nonterminalReports: Flow<AnalysisReportSummary?>,
    private val latestCompletedReports: Flow<AnalysisReport?>,
    private val startDeepScan: suspend () -> StartDeepScanResult,
    private val retryDeepScan: suspend (String) -> Unit,
) : ViewModel() {

    private val _uiState = MutableStateFlow<HomeUiState>(HomeUiState.Loading)
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    private val _effects = Channel<HomeDeepScanEffect>(Channel.BUFFERED)
    val effects: Flow<HomeDeepScanEffect> = _effects.receiveAsFlow()

    /**
     * Incrementing this counter changes the StateFlow's value, which makes the combined flow emit
     * again. That reruns the analysis and recomputes the greeting from clock.instant().
     */
    private val refreshes = MutableStateFlow(0)
    /**
     * The dialog and message live here instead of in uiState, and the combine folds them into the
     * next Content, so showing or dismissing either rebuilds the state.
     */
    private val presentation = MutableStateFlow(DeepScanPresentation())
    private var observation: Job? = null

    init {
        observe()
    }

    fun refresh() {
        refreshes.value++
    }

    /**
     * After Flow.catch emits Error, the combined flow has completed, so only a new observe brings
     * the screen back.
     */
    fun retry() {
        _uiState.value = HomeUiState.Loading
        observe()
    }

    /**
     * A forced refresh reports its result only through observeSpotlight in the combined flow.
     * Exceptions other than StorageException are not caught here.
     */
    fun refreshDataSpotlight() {
        viewModelScope.launch {
            try {
                dataSpotlightRepository.refresh(force = true)
            } catch (_: StorageException) {
                // The stored record keeps its failed state, which the card shows.
            }
        }
    }

    /**
     * The action is read from the latest Content, so while the screen is Loading or Error a tap
     * does nothing. Buy, Available and Retryable open a dialog first, Running and Complete open
     * the report directly, and the other states are ignored.
     */
    fun onDeepScanAction() {
        when (val action = (_uiState.value as? HomeUiState.Content)?.deepScanAction) {
            is DeepScanActionState.Buy -> showDialog(DeepScanDialog.Purchase(action.formattedPrice))
            is DeepScanActionState.Available -> showDialog(DeepScanDialog.Start(null))
            is DeepScanActionState.Retryable -> showDialog(DeepScanDialog.Start(action.reportId))
            is DeepScanActionState.Running -> _effects.trySend(HomeDeepScanEffect.OpenReport(action.reportId))
            is DeepScanActionState.Complete -> _effects.trySend(HomeDeepScanEffect.OpenReport(action.reportId))
            else -> Unit
        }
    }

    fun onMoreAnalyses() {
        _effects.trySend(HomeDeepScanEffect.OpenAnalysisLab)
    }

    fun confirmDeepScanDialog() {
        // The dialog is captured before it is dismissed, so it closes first and then its action
        // runs.
        val dialog = presentation.value.dialog ?: return
        dismissDeepScanDialog()
        when (dialog) {
            is DeepScanDialog.Purchase ->
                _effects.trySend(HomeDeepScanEffect.LaunchPurchase(AnalysisProductCatalog.deepScan.productId))
            is DeepScanDialog.Start -> viewModelScope.launch {
                val reportId = dialog.reportId
                // A retry only checks whether the call threw: success shows nothing, and a failure
                // shows RETRY_FAILED.
                if (reportId != null) {
                    if (!succeeds { retryDeepScan(reportId) }) showMessage(HomeDeepScanMessage.RETRY_FAILED)
                    return@launch
                }
                // succeeds takes a Unit block, so the result is passed out through this nullable
                // var, which is why the when below also has to handle null.
                var result: StartDeepScanResult? = null
                if (!succeeds { result = startDeepScan() }) {
                    showMessage(HomeDeepScanMessage.START_FAILED)
                    return@launch
                }
                when (val started = result) {
                    is StartDeepScanResult.Started -> _effects.send(HomeDeepScanEffect.OpenReport(started.reportId))
                    is StartDeepScanResult.AlreadyRunning -> _effects.send(HomeDeepScanEffect.OpenReport(started.reportId))
                    is StartDeepScanResult.NeedsEntries -> showMessage(HomeDeepScanMessage.NEEDS_ENTRIES)
                    StartDeepScanResult.NoEntitlement, null -> showMessage(HomeDeepScanMessage.NO_ENTITLEMENT)
                }
            }
        }
    }

    fun dismissDeepScanDialog() {
        presentation.update { it.copy(dialog = null) }
    }

    fun clearDeepScanMessage() {
        presentation.update { it.copy(message = null) }
    }

    fun onPurchaseLaunchResult(result: BillingLaunchResult) {
        when (result) {
            BillingLaunchResult.LAUNCHED -> Unit
            BillingLaunchResult.CANCELLED -> showMessage(HomeDeepScanMessage.PURCHASE_CANCELLED)
            BillingLaunchResult.ALREADY_OWNED -> showMessage(HomeDeepScanMessage.RECONCILING_ALREADY_OWNED)
            BillingLaunchResult.UNAVAILABLE -> showMessage(HomeDeepScanMessage.PURCHASE_UNAVAILABLE)
            BillingLaunchResult.FAILED -> showMessage(HomeDeepScanMessage.PURCHASE_FAILED)
        }
    }

    private fun showDialog(dialog: DeepScanDialog) = presentation.update { it.copy(dialog = dialog) }

    private fun showMessage(message: HomeDeepScanMessage) = presentation.update { it.copy(message = message) }

    /**
     * CancellationException is rethrown so that cancelling viewModelScope stops the coroutine
     * instead of being reported as a failed start or retry. Kotlin's CancellationException is this
     * same Java class on the JVM.
     */
    private suspend fun succeeds(block: suspend () -> Unit): Boolean = try {
        block()
        true
    } catch (failure: CancellationException) {
        throw failure
    } catch (_: Exception) {
        false
    }

    private fun observe() {
        // Cancelling the earlier job keeps a retry from leaving two collectors that both write
        // _uiState.
        observation?.cancel()
        // combine emits only after every source has emitted at least once, so the screen stays in
        // Loading until each input here, and each flow in the outer combine, has produced a value.
        val inputs = combine(
            repository.observeTimeline(),
            repository.observeAllForAnalysis(),
            profileRepository.displayName,
            semanticModelEntryIds,
        ) { timeline, all, name, ids -> HomeInputs(timeline.take(RECENT_ENTRY_LIMIT), all, name, ids) }
        // Only whether the semantic service is Ready is kept from its state.
        val spotlight = combine(
            dataSpotlightRepository.observeSpotlight(),
            dataSpotlightRepository.serviceState,
        ) { record, service -> DataSpotlightObservation(record, service is SemanticServiceState.Ready) }
        // Paid analysis that can't be read falls back to the unavailable offer, never to an error.
        val commerce = combine(billingCatalog, entitlementSummary, nonterminalReports, latestCompletedReports, ::DeepScanCommerce)
            .catch { emit(DeepScanCommerce.Unavailable) }
        // The values are thrown away and only serve to trigger a new emission. Because of how
        // combine works, calendarRefreshes must emit once before Home can leave Loading.
        val ticks = combine(calendarRefreshes, refreshes) { _, _ -> }
        observation = viewModelScope.launch {
            // Every emission from any source runs the analyzer again over all entries.
            combine(inputs, spotlight, commerce, presentation, ticks) { input, spot, offer, shown, _ ->
                val snapshot = analyzer.analyze(input.analysisEntries)
                // The cast widens the flow's type to HomeUiState so that catch can emit
                // HomeUiState.Error into it.
                HomeUiState.Content(
                    summary = HomeSummary(
                        totalEntries = snapshot.totalCount,
                        thisMonthEntries = snapshot.thisMonthCount,
                        topTag = snapshot.tags.firstOrNull()?.let { HomeTopTag(it.normalizedKey, it.displayName, it.count) },
                    ),
                    recentEntries = input.recentEntries,
                    greetingPeriod = greetingPeriodAt(clock.instant(), currentZoneProvider()),
                    displayName = input.displayName,
                    geminiAnalyzedEntryIds = input.semanticModelEntryIds,
                    dataSpotlight = spot.record,
                    dataSpotlightServiceAvailable = spot.serviceAvailable,
                    deepScanAction = offer.actionFor(input.analysisEntries.size),
                    deepScanDialog = shown.dialog,
                    deepScanMessage = shown.message,
                ) as HomeUiState
            }
                .catch { if (it is StorageException) emit(HomeUiState.Error) else throw it }
                .collect { _uiState.value = it }
        }
    }
}

/**
 * Picks the deep-scan offer by fixed priority: a nonterminal report first (Retryable if it failed
 * with a retryable status, otherwise Running), then finalizing and pending purchases, then
 * available credits, then a completed report, and finally a purchasable product. Buy therefore
 * appears only with no credits, no report and nothing pending.
 */
private fun DeepScanCommerce.actionFor(entryCount: Int): DeepScanActionState {
    val report = nonterminal
    // The price is null when the catalog has no product with the deep-scan product id.
    val price = catalog.products.firstOrNull { it.productId == AnalysisProductCatalog.deepScan.productId }?.formattedPrice
    val completed = latestCompleted
    return when {
        report?.status == ReportStatus.FAILED_RETRYABLE -> DeepScanActionState.Retryable(report.id)
        report != null -> DeepScanActionState.Running(report.id)
        entitlement.finalizingPurchaseCount > 0 -> DeepScanActionState.Finalizing
        entitlement.pendingPurchaseCount > 0 -> DeepScanActionState.Pending
        // The first value passed is how many entries are still missing. For example, with the
        // minimum set to M and M−3 entries, it is 3.
        entitlement.availableCount > 0 && entryCount < MINIMUM_DEEP_SCAN_ENTRIES ->
            DeepScanActionState.NeedsEntries(MINIMUM_DEEP_SCAN_ENTRIES - entryCount, entitlement.availableCount)
        entitlement.availableCount > 0 -> DeepScanActionState.Available(entitlement.availableCount)
        // The summary comes from the report's own summary if there is one, then from the
        // structured summary, and otherwise is empty.
        completed != null -> DeepScanActionState.Complete(
            completed.reportId,
            completed.structuredContent?.title.orEmpty(),
            completed.summary ?: completed.structuredContent?.summary.orEmpty(),
        )
        // Buy needs both a READY billing connection and a price; otherwise the result is
        // Unavailable(null).
        catalog.connectionState == BillingConnectionState.READY && price != null -> DeepScanActionState.Buy(price)
        else -> DeepScanActionState.Unavailable(null)
    }
}
