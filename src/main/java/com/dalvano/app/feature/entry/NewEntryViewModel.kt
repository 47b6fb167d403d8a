/*
 * Holds the form state for creating one entry or editing an existing one. The init block either
 * fills the values from a new draft at once or starts an async load, and then onAction sends each
 * action to an edit of the values or to a save. Validation errors stay hidden until a save finds
 * the values invalid; after that, each edit validates again. One-time effects, namely field focus
 * and the saved id, go out through a buffered channel that the screen collects separately from
 * uiState.
 */
package com.dalvano.app.feature.entry

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalvano.app.core.model.EntryValues
import com.dalvano.app.core.model.SynchronicityEntry
import com.dalvano.app.core.model.UpdateEntryCommand
import com.dalvano.app.core.validation.EntryDraftFactory
import com.dalvano.app.core.validation.EntryValidationError
import com.dalvano.app.core.validation.EntryValidationResult
import com.dalvano.app.core.validation.EntryValidator
import com.dalvano.app.data.repository.EntryRepository
import com.dalvano.app.data.repository.StorageException
import java.time.ZoneId
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/** Creates a new entry from a draft, or edits the entry [entryId] when it is not null. */
class NewEntryViewModel(
    private val repository: EntryRepository,
    private val validator: EntryValidator,
    private val draftFactory: EntryDraftFactory,
    private val entryId: String?,
) : ViewModel() {

    /**
     * isEditing is fixed at construction from whether an entryId was given, and nothing in this
     * class changes it afterwards.
     */
    private val _uiState = MutableStateFlow(NewEntryUiState(isEditing = entryId != null))
    val uiState: StateFlow<NewEntryUiState> = _uiState.asStateFlow()

    /**
     * A buffered channel lets the non-suspending trySend in save queue a focus effect. Because
     * receiveAsFlow is used, each effect reaches only one collector rather than being broadcast.
     */
    private val _effects = Channel<NewEntryEffect>(Channel.BUFFERED)
    val effects: Flow<NewEntryEffect> = _effects.receiveAsFlow()

    /**
     * A new entry has its values straight away, while an edit leaves values null until load
     * finishes, so edits and saves are ignored until then.
     */
    init {
        if (entryId == null) {
            _uiState.value = _uiState.value.copy(values = draftFactory.newDraft())
        } else {
            load(entryId)
        }
    }

    fun onAction(action: NewEntryAction) {
        when (action) {
            NewEntryAction.Save, NewEntryAction.RetrySave -> save()
            // RetryLoad does nothing when creating, since there is no entry to load.
            NewEntryAction.RetryLoad -> entryId?.let(::load)
            else -> edit(action)
        }
    }

    /**
     * isLoading is set and loadFailed is cleared before the coroutine starts. A missing entry
     * (null) and a StorageException both end as loadFailed, and in that case values stay as they
     * were.
     */
    private fun load(id: String) {
        _uiState.value = _uiState.value.copy(isLoading = true, loadFailed = false)
        viewModelScope.launch {
            val entry = try {
                repository.get(id)
            } catch (_: StorageException) {
                null
            }
            // The current state is read again after the suspending call rather than reusing a copy
            // taken earlier, so fields changed in the meantime are kept.
            _uiState.value = if (entry == null) {
                _uiState.value.copy(isLoading = false, loadFailed = true)
            } else {
                _uiState.value.copy(isLoading = false, values = entry.toValues())
            }
        }
    }

    private fun edit(action: NewEntryAction) {
        val state = _uiState.value
        val values = state.values ?: return
        // An unparseable stored zone id makes ZoneId.of throw, and that is caught here so the
        // device's default zone is used instead. Date and time edits are then applied in that
        // zone.
        val zone = runCatching { ZoneId.of(values.eventZoneId) }.getOrDefault(ZoneId.systemDefault())
        val eventTime = values.eventAt.atZone(zone)
        // Date and time pickers change one part of the local date-time and keep the other. For
        // example, an event at 21:30 local time whose date is changed stays at 21:30 on the new
        // date, and the result is converted back to an Instant.
        val edited = when (action) {
            is NewEntryAction.TriggerEventChanged -> values.copy(triggerEvent = action.value)
            is NewEntryAction.MatchingEventChanged -> values.copy(matchingEvent = action.value)
            is NewEntryAction.TypeChanged -> values.copy(type = action.type)
            is NewEntryAction.MatchingTypeChanged -> values.copy(matchingType = action.type)
            is NewEntryAction.NotesChanged -> values.copy(notes = action.value)
            is NewEntryAction.TimeGapChanged -> values.copy(timeGap = action.timeGap)
            is NewEntryAction.SourceChanged -> values.copy(source = action.source)
            is NewEntryAction.CustomSourceChanged -> values.copy(customSource = action.value)
            is NewEntryAction.PeopleChanged -> values.copy(people = action.people)
            is NewEntryAction.TagsChanged -> values.copy(tags = action.tags)
            is NewEntryAction.SignificanceChanged -> values.copy(significance = action.significance)
            is NewEntryAction.EventDateChanged -> values.copy(eventAt = eventTime.with(action.date).toInstant())
            is NewEntryAction.EventTimeChanged -> values.copy(eventAt = eventTime.with(action.time).toInstant())
            is NewEntryAction.LocationChanged -> values.copy(location = action.value)
            // onAction sends these three actions elsewhere, so here they only complete the
            // exhaustive when and leave the values unchanged.
            NewEntryAction.Save, NewEntryAction.RetrySave, NewEntryAction.RetryLoad -> values
        }
        // metadataWasEdited stays true once any date, time or location edit has happened, because
        // it is ORed with the earlier value.
        val editsMetadata = action is NewEntryAction.EventDateChanged ||
            action is NewEntryAction.EventTimeChanged ||
            action is NewEntryAction.LocationChanged
        // Errors already shown follow the edits; none appear before the first save.
        val errors = if (state.errors.isEmpty()) state.errors else edited.errors()
        _uiState.value = state.copy(
            values = edited,
            errors = errors,
            metadataWasEdited = state.metadataWasEdited || editsMetadata,
        )
    }

    /**
     * A save is silently ignored while values are still null or while an earlier save is still in
     * flight.
     */
    private fun save() {
        val state = _uiState.value
        val values = state.values ?: return
        if (state.isSaving) return
        when (val result = validator.validate(values)) {
            is EntryValidationResult.Invalid -> {
                _uiState.value = state.copy(errors = result.errors)
                // Focus goes to the lowest NewEntryFocusField among the fields mapped from the
                // errors, so with several errors one field is chosen by that ordering.
                _effects.trySend(NewEntryEffect.FocusField(result.errors.map { it.focusField() }.min()))
            }
            is EntryValidationResult.Valid -> {
                // Valid values clear the errors and set isSaving before the repository call, which
                // blocks a second save until this one finishes.
                _uiState.value = state.copy(isSaving = true, saveFailed = false, errors = emptySet())
                viewModelScope.launch {
                    // Creating or updating is chosen by entryId. An update that returns null is
                    // treated the same as a StorageException, and both leave savedId null.
                    val savedId = try {
                        if (entryId == null) {
                            repository.create(result.values).id
                        } else {
                            repository.update(UpdateEntryCommand(entryId, result.values))?.id
                        }
                    } catch (_: StorageException) {
                        null
                    }
                    // isSaving is cleared whatever the outcome, but the Saved effect is sent only
                    // when there is an id.
                    _uiState.value = _uiState.value.copy(isSaving = false, saveFailed = savedId == null)
                    if (savedId != null) _effects.send(NewEntryEffect.Saved(savedId))
                }
            }
        }
    }

    /**
     * A Valid result becomes an empty set, so errors disappear as soon as the edits fix them.
     */
    private fun EntryValues.errors(): Set<EntryValidationError> =
        (validator.validate(this) as? EntryValidationResult.Invalid)?.errors.orEmpty()
}

/**
 * Maps each validation error to the form field that receives focus; an EventZone error focuses the
 * event time field.
 */
internal fun EntryValidationError.focusField(): NewEntryFocusField = when (this) {
    EntryValidationError.TriggerEvent -> NewEntryFocusField.TriggerEvent
    EntryValidationError.MatchingEvent -> NewEntryFocusField.MatchingEvent
    EntryValidationError.EventZone -> NewEntryFocusField.EventTime
    EntryValidationError.TimeGap -> NewEntryFocusField.TimeGap
    EntryValidationError.Significance -> NewEntryFocusField.Significance
}

/**
 * Copies a stored entry into the editable values. The id is not part of those values, and an
 * update gets it from entryId.
 */
private fun SynchronicityEntry.toValues() = EntryValues(
    eventAt = eventAt,
    eventZoneId = eventZoneId,
    triggerEvent = triggerEvent,
    matchingEvent = matchingEvent,
    type = type,
    matchingType = matchingType,
    triggerCustomType = triggerCustomType,
    matchingCustomType = matchingCustomType,
    timeGap = timeGap,
    source = source,
    customSource = customSource,
    significance = significance,
    notes = notes,
    location = location,
    tags = tags,
    people = people,
)
