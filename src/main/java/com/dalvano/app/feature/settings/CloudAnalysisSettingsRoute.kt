/*
 * Connects the cloud analysis settings screen to the analysis service state and to the consent
 * view model's flows. Switching cloud analysis on only raises a local flag that opens a consent
 * dialog. Consent is written only when the user accepts in that dialog.
 */
package com.dalvano.app.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.dalvano.app.di.AppContainer

@Composable
fun CloudAnalysisSettingsRoute(
    appContainer: AppContainer,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val analysis = appContainer.semanticAnalysisProvider.state.collectAsStateWithLifecycle().value
    val consentViewModel = cloudConsentViewModel(appContainer)
    val consent = consentViewModel.consent.collectAsStateWithLifecycle().value
    val uiState = consentViewModel.uiState.collectAsStateWithLifecycle().value

    // Held with remember, so both flags reset if the composable leaves composition.
    var showingDisclosure by remember { mutableStateOf(false) }
    var showingPrivacyPolicy by remember { mutableStateOf(false) }

    CloudAnalysisSettingsScreen(
        serviceState = analysis,
        cloudAllowed = consent.allowed,
        consentState = uiState,
        onCloudToggle = { requested ->
            // Enabling goes through the disclosure dialog; disabling applies immediately.
            if (requested) {
                showingDisclosure = true
            } else {
                consentViewModel.setAllowed(false)
            }
        },
        onPrivacyPolicy = { showingPrivacyPolicy = true },
        onBack = onBack,
        modifier = modifier,
    )

    when {
        // Checked first, so the policy replaces the consent dialog. Closing it brings the consent
        // dialog back, since showingDisclosure stays true.
        showingPrivacyPolicy -> PrivacyPolicyDialog(
            onDismiss = { showingPrivacyPolicy = false },
        )
        // The consent guard hides this dialog as soon as consent flips, before the effect below
        // clears the flag.
        showingDisclosure && !consent.allowed -> CloudConsentDialog(
            uiState = uiState,
            onChoice = { allow ->
                if (allow) {
                    consentViewModel.setAllowed(true)
                } else {
                    // Declining only closes the dialog and leaves consent unchanged.
                    showingDisclosure = false
                }
            },
            onPrivacyPolicy = { showingPrivacyPolicy = true },
        )
    }

    // Hide the disclosure once consent has been granted.
    LaunchedEffect(consent.allowed) {
        // Without this reset, later switching consent off would reopen the dialog, because
        // showingDisclosure would still be true.
        if (consent.allowed) {
            showingDisclosure = false
        }
    }
}
