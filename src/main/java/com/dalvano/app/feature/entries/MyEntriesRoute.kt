/*
 * Connects the entries list screen to its ViewModel, which is built from the entry repository and
 * the flow returned by observeSemanticModelEntryIds.
 */
package com.dalvano.app.feature.entries

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalvano.app.di.AppContainer

@Composable
fun MyEntriesRoute(
    appContainer: AppContainer,
    onNavigateBack: () -> Unit,
    onOpenEntryDetail: (String) -> Unit,
    onEditEntry: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on appContainer, so the factory and the flow it receives are created once per
    // container rather than on every recomposition.
    val factory = remember(appContainer) {
        MyEntriesViewModelFactory(
            appContainer.entryRepository,
            appContainer.commonOccurrenceAnalysisRepository.observeSemanticModelEntryIds(),
        )
    }
    // The ViewModel store returns an existing instance when there is one, so the factory only
    // matters on first creation.
    val viewModel: MyEntriesViewModel = viewModel(factory = factory)
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    MyEntriesScreen(
        state = state,
        onBack = onNavigateBack,
        onEntrySelected = onOpenEntryDetail,
        onEdit = onEditEntry,
        onAction = viewModel::onAction,
        modifier = modifier,
    )
}
