/*
 * Connects the Home screen to the app container by building a HomeViewModel through a remembered
 * factory, collecting its UI state with lifecycle awareness and passing that state and the
 * view-model callbacks to HomeScreen. Calendar refreshes from calendarRefreshFlow let the view
 * model react to Home calendar boundaries. One-shot effects from the view model go to billing or
 * to the navigation callbacks, but only while paidAnalysisEnabled is true. A private extension
 * turns the deep-scan repository into a flow of the newest completed report.
 */
package com.dalvano.app.feature.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalvano.app.core.analysis.calendarRefreshFlow
import com.dalvano.app.core.analysis.greetingPeriodAt
import com.dalvano.app.core.analysis.nextHomeCalendarBoundary
import com.dalvano.app.core.analysis.deepscan.AnalysisReport
import com.dalvano.app.core.analysis.deepscan.DeepScanRepository
import com.dalvano.app.core.analysis.deepscan.ReportStatus
import com.dalvano.app.core.billing.AnalysisProductCatalog
import com.dalvano.app.core.billing.BillingCatalog
import com.dalvano.app.core.billing.BillingConnectionState
import com.dalvano.app.core.billing.BillingLaunchResult
import com.dalvano.app.core.ui.findActivity
import com.dalvano.app.data.deepscan.DeepScanCoordinator
import com.dalvano.app.data.deepscan.StartDeepScanResult
import com.dalvano.app.di.AppContainer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

@Composable
fun HomeRoute(
    appContainer: AppContainer,
    onAdd: () -> Unit,
    onSettings: () -> Unit,
    onEntrySelected: (String) -> Unit,
    onPatterns: () -> Unit = {},
    onTimeline: () -> Unit = {},
    onMyEntries: () -> Unit = {},
    onReport: (String) -> Unit = {},
    onAnalysisLab: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val repository = appContainer.entryRepository
    val analyzer = appContainer.analyzer
    val profileRepository = appContainer.profileRepository
    val dataSpotlightRepository = appContainer.dataSpotlightRepository
    // Paid analysis entry points stay hidden on Home.
    val paidAnalysisEnabled = false
    // The flow emits one catalog with an UNAVAILABLE connection and no products. Remembering it
    // per appContainer keeps the same instance across recompositions, so it does not invalidate
    // the factory below.
    val billingCatalog = remember(appContainer) {
        flowOf(
            BillingCatalog(
                connectionState = BillingConnectionState.UNAVAILABLE,
                products = emptyList(),
                advertisedProductIds = emptySet(),
            ),
        )
    }
    val entitlementSummary = remember(appContainer.entitlementRepository) {
        appContainer.entitlementRepository.observeSummary(AnalysisProductCatalog.deepScan.productId)
    }
    val nonterminalReports = remember(appContainer.deepScanRepository) {
        appContainer.deepScanRepository.observeNonterminalReport()
    }
    val latestCompletedReports = remember(appContainer.deepScanRepository) {
        appContainer.deepScanRepository.latestCompletedReport()
    }
    // The coordinator is remembered as null, so through the safe calls in the factory
    // startDeepScan yields StartDeepScanResult.NoEntitlement and retryDeepScan yields null.
    val deepScanCoordinator: DeepScanCoordinator? = remember(appContainer) { null }
    val semanticModelEntryIds = remember(appContainer.commonOccurrenceAnalysisRepository) {
        appContainer.commonOccurrenceAnalysisRepository.observeSemanticModelEntryIds()
    }
    val clock = appContainer.clock
    val currentZoneProvider = appContainer.currentZoneProvider
    val localeProvider = appContainer.localeProvider
    // calendarRefreshFlow is given nextHomeCalendarBoundary to decide when the next refresh is
    // due, along with the container's calendarChanges flow. The flow is rebuilt only when the
    // clock, zone provider or locale provider instance changes.
    val calendarRefreshes = remember(clock, currentZoneProvider, localeProvider) {
        calendarRefreshFlow(
            clock = appContainer.clock,
            zoneProvider = appContainer.currentZoneProvider,
            localeProvider = appContainer.localeProvider,
            nextBoundary = ::nextHomeCalendarBoundary,
            observedCalendarChanges = appContainer.calendarChanges,
        )
    }
    // Every flow and dependency is a key, so a new instance of any of them produces a new factory.
    // viewModel() uses the factory only when no HomeViewModel exists yet in the current store, so
    // a later factory does not replace an existing view model.
    val factory = remember(
        repository,
        analyzer,
        profileRepository,
        calendarRefreshes,
        semanticModelEntryIds,
        dataSpotlightRepository,
        billingCatalog,
        entitlementSummary,
        nonterminalReports,
        latestCompletedReports,
        deepScanCoordinator,
    ) {
        HomeViewModelFactory(
            repository = repository,
            analyzer = analyzer,
            profileRepository = profileRepository,
            clock = appContainer.clock,
            currentZoneProvider = appContainer.currentZoneProvider,
            calendarRefreshes = calendarRefreshes,
            semanticModelEntryIds = semanticModelEntryIds,
            dataSpotlightRepository = dataSpotlightRepository,
            billingCatalog = billingCatalog,
            entitlementSummary = entitlementSummary,
            nonterminalReports = nonterminalReports,
            latestCompletedReports = latestCompletedReports,
            startDeepScan = { deepScanCoordinator?.startNew() ?: StartDeepScanResult.NoEntitlement },
            retryDeepScan = { reportId -> deepScanCoordinator?.retry(reportId) },
        )
    }
    val viewModel: HomeViewModel = viewModel(factory = factory)
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // rememberUpdatedState lets the long-running effect below call the latest navigation lambdas
    // without restarting when the caller passes new ones.
    val currentOnReport by rememberUpdatedState(onReport)
    val currentOnAnalysisLab by rememberUpdatedState(onAnalysisLab)

    // The effect restarts when the view model, container or flag changes. With the flag false it
    // returns at once, so effects are never collected and no purchase or report navigation happens
    // from here.
    LaunchedEffect(viewModel, appContainer, paidAnalysisEnabled) {
        if (!paidAnalysisEnabled) return@LaunchedEffect
        viewModel.effects.collect { effect ->
            when (effect) {
                is HomeDeepScanEffect.LaunchPurchase -> {
                    // findActivity can give null when the context is not backed by an activity. In
                    // that case the view model is told BillingLaunchResult.UNAVAILABLE instead of
                    // a launch being attempted.
                    val activity = context.findActivity()
                    val result = activity?.let {
                        appContainer.billingFlowLauncher.launch(it, effect.productId)
                    } ?: BillingLaunchResult.UNAVAILABLE
                    viewModel.onPurchaseLaunchResult(result)
                }

                is HomeDeepScanEffect.OpenReport -> currentOnReport(effect.reportId)
                HomeDeepScanEffect.OpenAnalysisLab -> currentOnAnalysisLab()
            }
        }
    }

    // The zone is read again on each recomposition and is used only for the fallback greeting
    // below.
    val currentZone = appContainer.currentZoneProvider()

    // The effect fires on every resume, including the first one after composition, so Home data is
    // reloaded whenever the screen returns to the foreground.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.refresh()
    }

    // Fall back to the current clock when no content has loaded yet.
    val greetingPeriod = (state as? HomeUiState.Content)?.greetingPeriod
        ?: greetingPeriodAt(appContainer.clock.instant(), currentZone)

    HomeScreen(
        state = state,
        greeting = greetingForPeriod(greetingPeriod),
        onAdd = onAdd,
        onSettings = onSettings,
        onEntrySelected = onEntrySelected,
        onPatterns = onPatterns,
        onTimeline = onTimeline,
        onMyEntries = onMyEntries,
        onRetry = viewModel::retry,
        onDataSpotlightRefresh = viewModel::refreshDataSpotlight,
        onDeepScanAction = viewModel::onDeepScanAction,
        onMoreAnalyses = viewModel::onMoreAnalyses,
        onDeepScanDialogConfirm = viewModel::confirmDeepScanDialog,
        onDeepScanDialogDismiss = viewModel::dismissDeepScanDialog,
        onDeepScanMessageDismiss = viewModel::clearDeepScanMessage,
        paidAnalysisEnabled = paidAnalysisEnabled,
        modifier = modifier,
    )
}

/**
 * The outer flow picks the id of the first COMPLETE report in the order observeReports emits. For
 * example, [A running, B complete, C complete] gives B. distinctUntilChanged stops resubscribing
 * when the list changes but that id stays the same.
 */
private fun DeepScanRepository.latestCompletedReport(): Flow<AnalysisReport?> {
    val latestId = observeReports().map { reports ->
        reports.firstOrNull { it.status == ReportStatus.COMPLETE }?.id
    }.distinctUntilChanged()
    // flatMapLatest cancels the previous report subscription whenever the chosen id changes, so
    // only the current id's report is followed.
    return latestId.flatMapLatest { id ->
        if (id == null) {
            flowOf(null)
        } else {
            // takeIf turns the emission into null if the report is missing or no longer COMPLETE,
            // covering the gap before the outer list re-emits with a different id.
            observeReport(id).map { report ->
                report?.takeIf { it.status == ReportStatus.COMPLETE }
            }
        }
    }
}
