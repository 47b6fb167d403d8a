/*
 * Shows the patterns list. PatternsRoute builds a PatternsViewModel from the pattern analysis
 * repository and the two summary flows. It collects the ViewModel's state with the lifecycle and
 * passes it to PatternsScreen with the navigation and retry callbacks.
 */
package com.dalvano.app.feature.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalvano.app.di.AppContainer

@Composable
fun PatternsRoute(
    appContainer: AppContainer,
    onNavigateBack: () -> Unit,
    onOpenInsightDetail: (String) -> Unit,
    onOpenEverydayExposure: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on appContainer alone, so the summary flows are requested once per container and not
    // on each recomposition.
    val factory = remember(appContainer) {
        PatternsViewModelFactory(
            appContainer.patternsAnalysisRepository,
            appContainer.commonOccurrenceAnalysisRepository.observeEverydayExposureSummary(),
            appContainer.semanticAnalysisRepository.observeJournalSummary(),
        )
    }
    val viewModel: PatternsViewModel = viewModel(factory = factory)
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    PatternsScreen(
        state = state,
        onBack = onNavigateBack,
        onRetry = viewModel::retry,
        onInsightSelected = onOpenInsightDetail,
        onEverydayExposure = onOpenEverydayExposure,
        modifier = modifier,
    )
}
