/*
 * Saves the user's cloud consent choice through the repository and reports progress as a UI state
 * flow. The repository's consent flow is passed through unchanged. setAllowed ignores calls while
 * a save is running, so a double tap starts only one save.
 */
package com.dalvano.app.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalvano.app.core.privacy.CloudConsent
import com.dalvano.app.core.privacy.CloudConsentRepository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CloudConsentViewModel(
    private val repository: CloudConsentRepository,
) : ViewModel() {
    private val mutableState = MutableStateFlow(CloudConsentUiState())

    val uiState: StateFlow<CloudConsentUiState> = mutableState.asStateFlow()
    val consent: StateFlow<CloudConsent> = repository.state

    fun setAllowed(allowed: Boolean) {
        if (mutableState.value.isSaving) return

        // Building a fresh state rather than copying the old one also clears any earlier
        // saveFailed.
        mutableState.value = CloudConsentUiState(isSaving = true)
        viewModelScope.launch {
            try {
                repository.setAllowed(allowed)
                mutableState.value = CloudConsentUiState()
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancellation when viewModelScope ends is not shown as a failed
                // save.
                throw cancelled
            } catch (_: Exception) {
                mutableState.value = CloudConsentUiState(saveFailed = true)
            }
        }
    }
}
