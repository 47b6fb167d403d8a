/*
 * Shows the analysis history screen for a deep-scan report list. Reports from the repository feed
 * a view model, whose state is collected with lifecycle awareness and passed to the screen. User
 * actions go back to view-model methods, and one-off effects are turned into navigation through
 * onReport.
 */
package com.dalvano.app.feature.reports

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalvano.app.data.deepscan.DeepScanCoordinator
import com.dalvano.app.di.AppContainer

@Composable
fun AnalysisHistoryRoute(
    appContainer: AppContainer,
    onBack: () -> Unit,
    onReport: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // No coordinator is provided here, so retry and cancel requests do nothing.
    val coordinator: DeepScanCoordinator? = remember(appContainer) { null }
    val repository = appContainer.deepScanRepository
    // The factory is rebuilt only when the repository or coordinator changes, so observeReports is
    // not called again on every recomposition.
    val factory = remember(repository, coordinator) {
        AnalysisHistoryViewModelFactory(
            appContainer.deepScanRepository.observeReports(),
            { reportId -> coordinator?.retry(reportId) },
            { reportId -> coordinator?.cancel(reportId) },
        )
    }
    // viewModel returns the instance already held for this owner, so the factory only matters when
    // it is first created.
    val viewModel: AnalysisHistoryViewModel = viewModel(factory = factory)
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // The effect below runs for a long time; this keeps it calling the latest onReport without
    // restarting collection.
    val currentOnReport by rememberUpdatedState(onReport)

    // Keyed on the view model, so effects are collected once per view-model instance.
    LaunchedEffect(viewModel) {
        viewModel.effects.collect { effect ->
            when (effect) {
                is AnalysisHistoryEffect.OpenReport -> currentOnReport(effect.reportId)
            }
        }
    }

    AnalysisHistoryScreen(
        state = state,
        actions = AnalysisHistoryActions(
            onBack,
            viewModel::openReport,
            viewModel::retry,
            viewModel::requestCancel,
            viewModel::confirmCancel,
            viewModel::dismissCancel,
            viewModel::reload,
            false,
        ),
        modifier = modifier,
    )
}
