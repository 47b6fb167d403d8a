/*
 * Wires up the deep scan report screen. It builds the report flow and a deduplicated flow of
 * current entry ids from the app container and passes them to a view model factory. It then draws
 * the view model's state. User actions go straight to view model methods, and one-shot effects
 * from the view model become navigation through onEntry.
 */
package com.dalvano.app.feature.reports

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalvano.app.data.deepscan.DeepScanCoordinator
import com.dalvano.app.di.AppContainer
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

@Composable
fun DeepScanReportRoute(
    appContainer: AppContainer,
    reportId: String,
    onBack: () -> Unit,
    onEntry: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val deepScanRepository = appContainer.deepScanRepository
    // The flow is remembered so the same instance is reused across recompositions, which keeps the
    // factory's remember keys stable.
    val report = remember(deepScanRepository, reportId) { appContainer.deepScanRepository.observeReport(reportId) }
    // Entries become an ordered set of their ids, and distinctUntilChanged drops emissions where
    // that set is unchanged, such as edits to existing entries.
    val entryIds = remember(appContainer.entryRepository) {
        appContainer.entryRepository.observeAllForAnalysis()
            .map { entries -> entries.mapTo(LinkedHashSet()) { it.id } }
            .distinctUntilChanged()
    }
    // No coordinator is provided here, so retry and cancel do nothing.
    val coordinator: DeepScanCoordinator? = remember(appContainer) { null }
    // The factory is only used when no view model of this type exists yet for the owner, so a
    // factory rebuilt from changed keys does not replace an existing view model.
    val viewModel = viewModel<DeepScanReportViewModel>(
        factory = remember(reportId, report, entryIds, appContainer.entryRepository, coordinator) {
            DeepScanReportViewModelFactory(
                reportId,
                report,
                entryIds,
                appContainer.entryRepository::get,
                { id -> coordinator?.retry(id) },
                { id -> coordinator?.cancel(id) },
            )
        },
    )
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The effect below is keyed only on the view model, so a new onEntry is picked up without
    // restarting collection.
    val currentOnEntry by rememberUpdatedState(onEntry)
    LaunchedEffect(viewModel) {
        viewModel.effects.collect { effect ->
            when (effect) {
                is DeepScanReportEffect.OpenEntry -> currentOnEntry(effect.entryId)
            }
        }
    }
    DeepScanReportScreen(
        state = uiState,
        actions = DeepScanReportActions(
            onBack = onBack,
            onReload = viewModel::reload,
            onRetry = viewModel::retry,
            onCancelRequest = viewModel::requestCancel,
            onCancelConfirm = viewModel::confirmCancel,
            onCancelDismiss = viewModel::dismissCancel,
            onOpenSupportingEntry = viewModel::openSupportingEntry,
            allowChanges = false,
        ),
        modifier = modifier,
    )
}
