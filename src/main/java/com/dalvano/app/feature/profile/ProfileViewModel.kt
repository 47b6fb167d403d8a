/*
 * Holds the profile screen's editable display name as a StateFlow of ProfileUiState, filled from
 * the repository's displayName flow and written back by save. Typing clears the completion flag
 * and any error. While isSaving is set, repository updates don't replace the input, until the
 * write finishes or fails.
 */
package com.dalvano.app.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalvano.app.core.profile.ProfileRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ProfileViewModel(
    private val repository: ProfileRepository,
) : ViewModel() {

    /**
     * The mutable state stays private and is exposed read-only through uiState, so only this class
     * changes it.
     */
    private val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    init {
        // Collection runs for the ViewModel's lifetime in viewModelScope, and a null name shows as
        // an empty input.
        viewModelScope.launch {
            repository.displayName.collect { current ->
                _uiState.update { state ->
                    // Don't overwrite the input while a save is in flight.
                    if (state.isSaving) state else state.copy(nameInput = current.orEmpty())
                }
            }
        }
    }

    fun onNameChanged(value: String) {
        _uiState.update { it.copy(nameInput = value, saveCompleted = false, error = null) }
    }

    fun save() {
        val snapshot = _uiState.value
        // The snapshot holds the text present when save was called, and a second call while saving
        // returns at once.
        if (snapshot.isSaving) return

        _uiState.update { it.copy(isSaving = true, saveCompleted = false, error = null) }
        viewModelScope.launch {
            try {
                // For example, "  Ann " saves "Ann", and "   " saves null.
                val trimmed = snapshot.nameInput.trim().ifEmpty { null }
                repository.setDisplayName(trimmed)
                _uiState.update {
                    it.copy(
                        isSaving = false,
                        saveCompleted = true,
                        nameInput = snapshot.nameInput.trim(),
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope isn't reported as a storage error.
                throw e
            } catch (e: Exception) {
                // Any other failure ends saving and sets ProfileSaveError.Storage, leaving the
                // untrimmed input as typed.
                _uiState.update {
                    it.copy(
                        isSaving = false,
                        saveCompleted = false,
                        error = ProfileSaveError.Storage,
                    )
                }
            }
        }
    }
}
