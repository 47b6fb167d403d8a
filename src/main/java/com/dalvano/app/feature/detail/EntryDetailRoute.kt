/*
 * Builds the detail screen for one entry id by taking repositories from the app container and
 * creating an EntryDetailViewModel through a remembered factory. It collects the view model's UI
 * state with lifecycle awareness and passes it, with retry callbacks, to EntryDetailScreen. The
 * semantic analysis coordinator's retry is handed to the view model as its trigger.
 */
package com.dalvano.app.feature.detail

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dalvano.app.di.AppContainer

@Composable
internal fun EntryDetailRoute(
    appContainer: AppContainer,
    entryId: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val repository = appContainer.entryRepository
    val commonOccurrenceAnalysisRepository = appContainer.commonOccurrenceAnalysisRepository
    val semanticAnalysisRepository = appContainer.semanticAnalysisRepository
    // The factory is rebuilt when the entry id or any of the three repositories changes; the
    // coordinator is not a key.
    val viewModelFactory = remember(
        entryId,
        repository,
        commonOccurrenceAnalysisRepository,
        semanticAnalysisRepository,
    ) {
        EntryDetailViewModelFactory(
            repository = appContainer.entryRepository,
            commonOccurrenceAnalysisRepository = appContainer.commonOccurrenceAnalysisRepository,
            semanticAnalysisRepository = appContainer.semanticAnalysisRepository,
            triggerSemanticAnalysis = appContainer.semanticAnalysisCoordinator::retry,
            entryId = entryId,
        )
    }
    val viewModel: EntryDetailViewModel = viewModel(factory = viewModelFactory)
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Remembering the bound references keeps the callbacks stable across recompositions while the
    // view model stays the same.
    val onRetryCommonOccurrence = remember(viewModel) { viewModel::retry }
    val onRetrySemanticAnalysis = remember(viewModel) { viewModel::retrySemanticAnalysis }

    EntryDetailScreen(
        state = state,
        onBack = onBack,
        onRetry = onRetryCommonOccurrence,
        onRetrySemanticAnalysis = onRetrySemanticAnalysis,
        modifier = modifier,
    )
}
