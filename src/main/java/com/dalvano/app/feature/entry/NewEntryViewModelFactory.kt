/*
 * Builds NewEntryViewModel from the app container's repository, validator and draft factory
 * together with the given entryId. Asking for any class that is not assignable from it makes
 * require throw IllegalArgumentException.
 */
package com.dalvano.app.feature.entry

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dalvano.app.di.AppContainer

/** A null [entryId] starts a new entry; otherwise that entry is edited. */
class NewEntryViewModelFactory(
    private val appContainer: AppContainer,
    private val entryId: String?,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        require(modelClass.isAssignableFrom(NewEntryViewModel::class.java))
        @Suppress("UNCHECKED_CAST")
        return NewEntryViewModel(
            appContainer.entryRepository,
            appContainer.validator,
            appContainer.entryDraftFactory,
            entryId,
        ) as T
    }
}
