/*
 * Connects the profile screen to its ViewModel. It builds the ViewModel from the container's
 * repository, observes its UI state with lifecycle awareness, and forwards user actions to it.
 * When a save completes, it navigates back.
 */
package com.dalvano.app.feature.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dalvano.app.di.AppContainer

@Composable
fun ProfileRoute(appContainer: AppContainer, onBack: () -> Unit, modifier: Modifier = Modifier
) {
    val profileRepository = appContainer.profileRepository
    // Keyed on the repository, so the factory is rebuilt only when the container supplies a
    // different repository instance.
    val factory = remember(profileRepository) { ProfileViewModelFactory(profileRepository) }
    val viewModel: ProfileViewModel = viewModel(factory = factory)
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // Runs again whenever saveCompleted changes, so onBack fires once per transition to true, not
    // on every recomposition.
    LaunchedEffect(uiState.saveCompleted) {
        if (uiState.saveCompleted) {
            onBack()
        }
    }

    ProfileScreen(
        state = uiState,
        onNameChanged = viewModel::onNameChanged,
        onSave = viewModel::save,
        onBack = onBack,
        modifier = modifier,
    )
}
