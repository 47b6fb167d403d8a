/*
 * Builds MyEntriesViewModel instances for a ViewModelProvider, giving each the same repository and
 * semantic-model id flow.
 */
package com.dalvano.app.feature.entries

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dalvano.app.data.repository.EntryRepository
import kotlinx.coroutines.flow.Flow

internal class MyEntriesViewModelFactory(
    private val repository: EntryRepository,
    private val semanticModelEntryIds: Flow<Set<String>>,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Throws IllegalArgumentException unless the requested class is MyEntriesViewModel or a
        // supertype of it, so the cast below holds.
        require(modelClass.isAssignableFrom(MyEntriesViewModel::class.java))
        @Suppress("UNCHECKED_CAST")
        return MyEntriesViewModel(repository, semanticModelEntryIds) as T
    }
}
