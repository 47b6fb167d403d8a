/*
 * Builds the timeline view model from the container's entry repository and observed semantic-model
 * entry IDs, collects its state lifecycle-aware, and passes that state with add and retry
 * callbacks to TimelineScreen.
 */
package com.dalvano.app.feature.timeline

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalvano.app.di.AppContainer

@Composable
fun TimelineRoute(
    appContainer: AppContainer,
    onAdd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val repository = appContainer.entryRepository
    val commonOccurrenceAnalysisRepository = appContainer.commonOccurrenceAnalysisRepository
    // Remembered, so the same observed value is reused across recompositions until the repository
    // instance changes.
    val semanticModelEntryIds = remember(commonOccurrenceAnalysisRepository) {
        appContainer.commonOccurrenceAnalysisRepository.observeSemanticModelEntryIds()
    }
    val factory = remember(repository, semanticModelEntryIds) {
        TimelineViewModelFactory(
            repository = repository,
            geminiAnalyzedEntryIds = semanticModelEntryIds,
        )
    }
    // The factory is only used when no view model of this type exists yet in the current owner;
    // otherwise that one is returned.
    val viewModel: TimelineViewModel = viewModel(factory = factory)
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    TimelineScreen(
        state = state,
        onAdd = onAdd,
        onRetry = remember(viewModel) { viewModel::retry },
        modifier = modifier,
    )
}
