/*
 * Keeps the timeline screen's state. observe() combines the repository's timeline with the set of
 * Gemini-analyzed entry ids and publishes Content holding the date sections and that set. A
 * StorageException becomes Error. retry() resets to Loading and starts the observation again,
 * cancelling the previous job first.
 */
package com.dalvano.app.feature.timeline

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dalvano.app.core.model.SynchronicityEntry
import com.dalvano.app.data.repository.EntryRepository
import com.dalvano.app.data.repository.StorageException
import java.time.ZoneId
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/** The timeline, newest first, in sections by the local date of each entry's own zone. */
class TimelineViewModel(
    private val repository: EntryRepository,
    private val geminiAnalyzedEntryIds: Flow<Set<String>>,
) : ViewModel() {

    private val _uiState = MutableStateFlow<TimelineUiState>(TimelineUiState.Loading)
    val uiState: StateFlow<TimelineUiState> = _uiState.asStateFlow()

    private var observation: Job? = null

    init {
        observe()
    }

    fun retry() {
        _uiState.value = TimelineUiState.Loading
        observe()
    }

    private fun observe() {
        // Cancelling first keeps a single collector writing to the state.
        observation?.cancel()
        observation = viewModelScope.launch {
            // The cast widens the element type so catch can emit Error into the same flow. Any
            // other exception is rethrown out of the launched coroutine.
            combine(repository.observeTimeline(), geminiAnalyzedEntryIds) { entries, ids ->
                TimelineUiState.Content(entries.toSections(), ids) as TimelineUiState
            }
                .catch { if (it is StorageException) emit(TimelineUiState.Error) else throw it }
                .collect { _uiState.value = it }
        }
    }
}

/** Consecutive entries of one local date form a section, so no section is empty. */
private fun List<SynchronicityEntry>.toSections(): List<TimelineSection> =
    groupBy { entry ->
        val zone = runCatching { ZoneId.of(entry.eventZoneId) }.getOrDefault(ZoneId.systemDefault())
        // groupBy puts every entry of a date into one section, ordered by the date's first
        // appearance. An unknown zone id falls back to the device zone. An entry at 23:30 UTC in
        // Asia/Tokyo lands on the next day.
        entry.eventAt.atZone(zone).toLocalDate()
    }.map { (date, entries) -> TimelineSection(date, entries) }

class TimelineViewModelFactory(
    private val repository: EntryRepository,
    private val geminiAnalyzedEntryIds: Flow<Set<String>>,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        require(modelClass.isAssignableFrom(TimelineViewModel::class.java))
        @Suppress("UNCHECKED_CAST")
        return TimelineViewModel(repository, geminiAnalyzedEntryIds) as T
    }
}
