/*
 * Shows the first-run cloud consent dialog only while the stored decision is NOT_ASKED, backed by
 * a view model built from the app container's consent repository. The user's choice goes to the
 * view model's setAllowed. Once the repository's consent state moves away from NOT_ASKED, the
 * route renders nothing. A remembered flag swaps the consent dialog for the privacy policy dialog
 * until that dialog is dismissed.
 */
package com.dalvano.app.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dalvano.app.core.privacy.CloudConsentDecision
import com.dalvano.app.di.AppContainer

@Composable
fun cloudConsentViewModel(
    appContainer: AppContainer,
): CloudConsentViewModel {
    val repository = appContainer.cloudConsentRepository
    // Keyed on the repository, so the factory is only rebuilt if the container returns a different
    // instance; viewModel uses it only when no existing instance is stored.
    val factory = remember(repository) {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Any other requested class fails here with an IllegalArgumentException.
                require(modelClass.isAssignableFrom(CloudConsentViewModel::class.java))
                return CloudConsentViewModel(repository) as T
            }
        }
    }

    return viewModel(factory = factory)
}

@Composable
fun FirstRunCloudConsent(
    appContainer: AppContainer,
) {
    val viewModel = cloudConsentViewModel(appContainer)
    val consent by viewModel.consent.collectAsStateWithLifecycle()
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    var showPolicy by remember { mutableStateOf(false) }

    if (consent.decision != CloudConsentDecision.NOT_ASKED) return

    // While the policy is open, the consent dialog is not composed, and dismissing the policy
    // brings it back.
    if (showPolicy) {
        PrivacyPolicyDialog(onDismiss = { showPolicy = false })
        return
    }

    CloudConsentDialog(
        uiState = state,
        onChoice = viewModel::setAllowed,
        onPrivacyPolicy = { showPolicy = true },
    )
}
