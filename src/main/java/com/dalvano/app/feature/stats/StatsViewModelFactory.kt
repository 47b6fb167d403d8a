/*
 * Provides the ViewModelProvider factory that builds StatsViewModel from a repository, an analyzer
 * and two flows given at construction.
 */
package com.dalvano.app.feature.stats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dalvano.app.core.analysis.SynchronicityAnalyzer
import com.dalvano.app.data.repository.EntryRepository
import kotlinx.coroutines.flow.Flow

/**
 * Stats ViewModel 의존성을 연결하는 factory.
 */
internal class StatsViewModelFactory(
    private val repository: EntryRepository,
    private val analyzer: SynchronicityAnalyzer,
    private val calendarRefreshes: Flow<Unit>,
    private val semanticModelEntryIds: Flow<Set<String>>,
) : ViewModelProvider.Factory {
    /**
     * The cast is sound because the require above guarantees that T is StatsViewModel or one of
     * its supertypes.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Throws IllegalArgumentException when asked for any class that a StatsViewModel cannot be
        // assigned to.
        require(modelClass.isAssignableFrom(StatsViewModel::class.java))
        return StatsViewModel(
            repository = repository,
            analyzer = analyzer,
            calendarRefreshes = calendarRefreshes,
            semanticModelEntryIds = semanticModelEntryIds,
        ) as T
    }
}
