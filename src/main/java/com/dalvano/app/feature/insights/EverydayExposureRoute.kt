/*
 * Wires the everyday exposure screen: takes the analysis repository from the container, builds the
 * view model through a factory, and renders the screen from its state.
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
fun EverydayExposureRoute(
    appContainer: AppContainer,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val repository = appContainer.commonOccurrenceAnalysisRepository
    // Keyed on the repository, so recompositions reuse one factory.
    val factory = remember(repository) {
        EverydayExposureViewModelFactory(repository)
    }

    val viewModel: EverydayExposureViewModel = viewModel(factory = factory)
    // Collection pauses while the lifecycle is below STARTED.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    EverydayExposureScreen(
        state = uiState,
        onBack = onBack,
        modifier = modifier,
    )
}
