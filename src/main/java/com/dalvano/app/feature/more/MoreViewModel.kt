/*
 * Drives export and two-step import of entry archives, publishing every change as a MoreUiState
 * through a StateFlow. An operation first claims the state in beginOperation or confirmImport,
 * runs archive work in viewModelScope, then ends in complete, fail or cancelOperation, each of
 * which replaces the whole state. Import is split: prepareImport yields a preview, and only when
 * it has new entries is the prepared import kept and a confirmation shown until confirmImport or
 * cancelImport answers it. Every write of the state and of preparedImport happens under stateLock,
 * so a guard check and the change it allows act as one step.
 */
package com.dalvano.app.feature.more

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalvano.app.data.archive.DocumentUri
import com.dalvano.app.data.archive.EntryArchiveException
import com.dalvano.app.data.archive.EntryArchiveManager
import com.dalvano.app.data.archive.PreparedEntryImport

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class MoreViewModel(
    private val archiveManager: EntryArchiveManager,
) : ViewModel() {
    /**
     * Guards _uiState and preparedImport together so a check and its update cannot interleave with
     * another caller.
     */
    private val stateLock = Any()
    /**
     * Import waiting for the user's answer; set only alongside a confirmation and cleared by every
     * other transition.
     */
    private var preparedImport: PreparedEntryImport? = null

    private val _uiState = MutableStateFlow(MoreUiState())
    val uiState: StateFlow<MoreUiState> = _uiState.asStateFlow()

    fun suggestedExportFileName(): String = archiveManager.suggestedExportFileName()

    /**
     * Clears the last result and error before a picker opens; returns false, changing nothing,
     * while an operation runs or a confirmation is pending.
     */
    fun onPickerRequested(): Boolean {
        synchronized(stateLock) {
            val state = _uiState.value
            if (state.isBusy || state.confirmation != null) return false
            preparedImport = null
            _uiState.value = state.copy(result = null, error = null)
            return true
        }
    }

    fun onExportDocumentSelected(document: DocumentUri?) {
        // A null document starts nothing.
        if (document == null) return
        // A false return means busy or confirming, so a second request is dropped rather than
        // queued.
        if (!beginOperation(MoreTransferProgress.Exporting)) return
        viewModelScope.launch {
            try {
                val exported = archiveManager.export(document)
                complete(MoreTransferResult.Exported(exported))
            } catch (cause: CancellationException) {
                // Cancellation resets to the idle state and is rethrown so the coroutine still
                // ends as cancelled.
                cancelOperation()
                throw cause
            } catch (cause: Exception) {
                fail(cause.toTransferError())
            }
        }
    }

    fun onImportDocumentSelected(document: DocumentUri?) {
        if (document == null) return
        if (!beginOperation(MoreTransferProgress.CheckingImport)) return
        viewModelScope.launch {
            try {
                val prepared = archiveManager.prepareImport(document)
                val preview = prepared.preview
                // The outcome is written under the lock so state and preparedImport change in one
                // step.
                synchronized(stateLock) {
                    // With no new entries the flow ends here, e.g. newCount 0 and skippedCount 5
                    // give NothingNew(5) and no confirmation.
                    if (preview.newCount == 0) {
                        preparedImport = null
                        _uiState.value = MoreUiState(
                            result = MoreTransferResult.NothingNew(preview.skippedCount),
                        )
                    } else {
                        // Kept for confirmImport; newCount 3 and skippedCount 2 show a
                        // confirmation for 3 new and 2 skipped.
                        preparedImport = prepared
                        _uiState.value = MoreUiState(
                            confirmation = ImportConfirmation(
                                newCount = preview.newCount,
                                skippedCount = preview.skippedCount,
                            ),
                        )
                    }
                }
            } catch (cause: CancellationException) {
                cancelOperation()
                throw cause
            } catch (cause: Exception) {
                fail(cause.toTransferError())
            }
        }
    }

    fun confirmImport() {
        // Takes the prepared import and switches to Importing under the lock, so a repeated call
        // finds isBusy set and returns.
        val prepared = synchronized(stateLock) {
            val state = _uiState.value
            val prepared = preparedImport
            // Does nothing unless a confirmation is showing with a prepared import behind it and
            // no operation runs.
            if (state.isBusy || state.confirmation == null || prepared == null) return
            preparedImport = null
            _uiState.value = MoreUiState(progress = MoreTransferProgress.Importing)
            prepared
        }
        // The import runs outside the lock on the value captured above, since preparedImport is
        // already cleared.
        viewModelScope.launch {
            try {
                val result = archiveManager.importEntries(prepared)
                complete(
                    MoreTransferResult.Imported(
                        imported = result.importedCount,
                        skipped = result.skippedCount,
                    ),
                )
            } catch (cause: CancellationException) {
                cancelOperation()
                throw cause
            } catch (cause: Exception) {
                fail(cause.toTransferError())
            }
        }
    }

    /**
     * Dismisses the confirmation and drops the prepared import; does nothing when no confirmation
     * is showing.
     */
    fun cancelImport() {
        synchronized(stateLock) {
            val state = _uiState.value
            if (state.confirmation == null) return
            preparedImport = null
            _uiState.value = state.copy(confirmation = null)
        }
    }

    /**
     * Shared start guard for export and import checks: refuses while busy or confirming, otherwise
     * replaces the state with only the given progress, which also clears old results and errors.
     */
    private fun beginOperation(progress: MoreTransferProgress): Boolean {
        synchronized(stateLock) {
            val state = _uiState.value
            if (state.isBusy || state.confirmation != null) return false
            preparedImport = null
            _uiState.value = MoreUiState(progress = progress)
            return true
        }
    }

    /**
     * Replaces the state wholesale, so progress becomes null and the screen stops being busy.
     */
    private fun complete(result: MoreTransferResult) {
        synchronized(stateLock) {
            preparedImport = null
            _uiState.value = MoreUiState(result = result)
        }
    }

    private fun fail(error: MoreTransferError) {
        synchronized(stateLock) {
            preparedImport = null
            _uiState.value = MoreUiState(error = error)
        }
    }

    /**
     * Returns to the empty state on cancellation, showing neither result nor error.
     */
    private fun cancelOperation() {
        synchronized(stateLock) {
            preparedImport = null
            _uiState.value = MoreUiState()
        }
    }
}

/**
 * Maps each archive exception onto the matching screen error; any other exception is shown as
 * Storage.
 */
private fun Exception.toTransferError(): MoreTransferError = when (this) {
    is EntryArchiveException.ReadDocument -> MoreTransferError.ReadDocument
    is EntryArchiveException.WriteDocument -> MoreTransferError.WriteDocument
    is EntryArchiveException.InvalidArchive -> MoreTransferError.InvalidArchive
    is EntryArchiveException.UnsupportedArchive -> MoreTransferError.UnsupportedArchive
    is EntryArchiveException.EntryLimitExceeded -> MoreTransferError.EntryLimitExceeded
    is EntryArchiveException.ArchiveSizeLimitExceeded -> MoreTransferError.ArchiveSizeLimitExceeded
    is EntryArchiveException.Storage -> MoreTransferError.Storage
    else -> MoreTransferError.Storage
}
