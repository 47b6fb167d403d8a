package com.dalvano.app.feature.entries

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalvano.app.data.repository.EntryRepository
import com.dalvano.app.data.repository.StorageException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * Drives the My Entries screen by observing the local entry timeline.
 *
 * Cancels the previous Flow collector before observing again, exposes one
 * complete UI snapshot and translates row actions by entry id.
 */
class MyEntriesViewModel(
    private val repository: EntryRepository,
    private val semanticModelEntryIds: Flow<Set<String>> = flowOf(emptySet()),
) : ViewModel() {

    private val _uiState = MutableStateFlow(MyEntriesUiState())
    val uiState: StateFlow<MyEntriesUiState> = _uiState.asStateFlow()

    private var observation: Job? = null

    init {
        // Observation starts at construction, so the first load needs no action from the screen.
        observeEntries()
    }

    fun onAction(action: MyEntriesAction) {
        when (action) {
            is MyEntriesAction.RequestDelete -> {
                // Ids not in the current list are ignored, leaving any earlier pending entry in
                // place.
                val entry = _uiState.value.entries.find { it.id == action.entryId }
                if (entry != null) updateState { it.copy(pendingDelete = entry, deleteFailed = false) }
            }
            MyEntriesAction.CancelDelete -> {
                // While a delete is in flight the pending entry stays; the
                // delete itself clears it once it succeeds.
                if (!_uiState.value.isDeleting) {
                    updateState { it.copy(pendingDelete = null) }
                }
            }
            MyEntriesAction.ConfirmDelete -> confirmDelete()
            MyEntriesAction.DismissDeleteError -> updateState { it.copy(deleteFailed = false) }
            MyEntriesAction.RetryLoad -> {
                // Loading is flagged before the new collector starts, so the error view is
                // replaced right away.
                _uiState.value = _uiState.value.copy(isLoading = true, loadFailed = false)
                observeEntries()
            }
        }
    }

    /**
     * Collects the timeline together with the semantic-model entry ids.
     * A storage failure surfaces as a retryable error state instead of an
     * empty timeline.
     */
    private fun observeEntries() {
        // Cancel the earlier collector first; otherwise a retry would leave two collectors writing
        // state side by side.
        observation?.cancel()
        observation = viewModelScope.launch {
            try {
                // combine emits only once both flows have emitted; the default flowOf(emptySet())
                // emits immediately, so then the timeline alone drives updates.
                combine(repository.observeTimeline(), semanticModelEntryIds) { entries, ids ->
                    entries to ids
                }
                    .collect { (entries, semantic) ->
                        updateState {
                            it.copy(
                                entries = entries.toList(),
                                isLoading = false,
                                loadFailed = false,
                                semanticModelEntryIds = semantic.toSet(),
                            )
                        }
                    }
            } catch (failure: CancellationException) {
                // Cancellation propagates unchanged; no error state is written.
                throw failure
            } catch (_: StorageException) {
                // The failed collection ends here and is not restarted; only RetryLoad observes
                // again.
                updateState { it.copy(isLoading = false, loadFailed = true) }
            }
        }
    }

    private fun confirmDelete() {
        // Without a pending entry, confirming does nothing.
        val entry = _uiState.value.pendingDelete ?: return
        // A repeated confirm while a delete is running is ignored, so it does not start a second
        // delete.
        if (_uiState.value.isDeleting) return
        updateState { it.copy(isDeleting = true, deleteFailed = false) }
        viewModelScope.launch {
            try {
                repository.delete(entry.id)
                // pendingDelete is only cleared once the delete has completed.
                updateState { it.copy(pendingDelete = null, isDeleting = false) }
            } catch (failure: CancellationException) {
                // A cancelled delete is not reported as a storage failure.
                // Reset the in-flight flag and keep pendingDelete for a retry,
                // then rethrow so cancellation keeps propagating.
                updateState { it.copy(isDeleting = false) }
                throw failure
            } catch (_: StorageException) {
                // Only a storage failure surfaces as its own error state; the
                // pending entry stays so the same delete can be retried.
                updateState { it.copy(isDeleting = false, deleteFailed = true) }
            }
        }
    }

    // Replaces the UI state with a transformed copy of the current one.
    private inline fun updateState(transform: (MyEntriesUiState) -> MyEntriesUiState) {
        // Each change writes one whole new snapshot, so collectors see complete states only.
        _uiState.value = transform(_uiState.value)
    }
}
