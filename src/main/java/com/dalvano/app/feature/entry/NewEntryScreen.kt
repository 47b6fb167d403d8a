/*
 * Draws the entry editor for a new or edited entry: a header, then a load error, a loading
 * indicator or the form. Every edit leaves as a NewEntryAction. The screen itself keeps only UI
 * state: the discard dialog target, the open detail section, and the raw text of list and parsed
 * fields. With unsaved changes, header back, system back and outside exit requests all go through
 * one discard dialog. A focus request opens the section that holds the field, waits a frame, then
 * focuses it.
 */
package com.dalvano.app.feature.entry

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import com.dalvano.app.R
import com.dalvano.app.core.designsystem.component.PrimaryGradientButton
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles
import com.dalvano.app.core.model.EntryValues
import com.dalvano.app.core.model.RATED_SIGNIFICANCE_RANGE
import com.dalvano.app.core.model.SynchronicitySource
import com.dalvano.app.core.model.SynchronicityType
import com.dalvano.app.core.model.TimeGap
import com.dalvano.app.core.model.TimeGapCategory
import com.dalvano.app.core.ui.ChildScreenHeader
import com.dalvano.app.core.ui.ErrorState
import com.dalvano.app.core.ui.LoadingState
import com.dalvano.app.core.ui.SignificanceRating
import com.dalvano.app.core.ui.significanceLabelResource
import com.dalvano.app.core.ui.sourceLabelResource
import com.dalvano.app.core.ui.timeGapLabelResource
import com.dalvano.app.core.ui.typeLabelResource
import com.dalvano.app.core.validation.EntryValidationError
import com.dalvano.app.feature.entry.component.EntryDetailSection
import com.dalvano.app.feature.entry.component.EntryDetailSummaryRow
import com.dalvano.app.feature.entry.component.EntryDetailsDisclosure
import com.dalvano.app.feature.entry.component.detailSectionForFocus
import com.dalvano.app.feature.entry.component.detailSummary
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * exitRequestId asks to leave from outside the screen, and each new non-null id is handled once.
 * onExitConfirmed defaults to onBack.
 */
@Composable
fun NewEntryScreen(
    state: NewEntryUiState,
    onAction: (NewEntryAction) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    focusRequest: NewEntryFocusRequest? = null,
    hasUnsavedChanges: Boolean = false,
    exitRequestId: Long? = null,
    onExitConfirmed: () -> Unit = onBack,
    onExitCancelled: () -> Unit = {},
) {
    val dimensions = LocalSyncPointDimensions.current
    // Which way out the discard dialog leads: back, or the pending menu tap.
    var discardFor by remember { mutableStateOf<DiscardTarget?>(null) }
    // Used by the header's back button; without unsaved changes it leaves at once.
    val requestBack = { if (hasUnsavedChanges) discardFor = DiscardTarget.Back else onBack() }

    // Keyed on the id, so a repeated id does not rerun. hasUnsavedChanges is read when the effect
    // starts; with no changes, the exit is confirmed straight away.
    LaunchedEffect(exitRequestId) {
        if (exitRequestId != null) {
            if (hasUnsavedChanges) discardFor = DiscardTarget.ExitRequest else onExitConfirmed()
        }
    }
    // Enabled only with unsaved changes; otherwise system back passes to the next handler without
    // a dialog.
    BackHandler(enabled = hasUnsavedChanges) { discardFor = DiscardTarget.Back }

    Column(modifier = modifier.fillMaxSize()) {
        ChildScreenHeader(
            title = stringResource(if (state.isEditing) R.string.edit_entry_title else R.string.navigation_new_entry),
            onBack = requestBack,
        )
        val values = state.values
        // Order matters: a load failure wins over loading, and null values also show loading, so
        // the form always receives values.
        when {
            state.loadFailed -> ErrorState(
                icon = ImageVector.vectorResource(R.drawable.ic_warning),
                title = stringResource(R.string.entries_error_title),
                body = stringResource(R.string.entries_error_body),
                actionLabel = stringResource(R.string.retry),
                onAction = { onAction(NewEntryAction.RetryLoad) },
                modifier = Modifier.padding(dimensions.spacing.lg),
            )
            state.isLoading || values == null -> LoadingState(
                message = stringResource(R.string.entry_detail_loading),
                modifier = Modifier.padding(dimensions.spacing.lg),
            )
            else -> NewEntryForm(state, values, onAction, focusRequest)
        }
    }

    // Confirming follows the target. Dismissing, by tapping outside or choosing keep editing, only
    // closes the dialog for Back, but also calls onExitCancelled for an exit request.
    discardFor?.let { target ->
        AlertDialog(
            onDismissRequest = {
                discardFor = null
                if (target == DiscardTarget.ExitRequest) onExitCancelled()
            },
            title = { Text(stringResource(R.string.new_entry_discard_title)) },
            text = { Text(stringResource(R.string.new_entry_discard_body)) },
            confirmButton = {
                TextButton(onClick = {
                    discardFor = null
                    if (target == DiscardTarget.ExitRequest) onExitConfirmed() else onBack()
                }) { Text(stringResource(R.string.new_entry_discard_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    discardFor = null
                    if (target == DiscardTarget.ExitRequest) onExitCancelled()
                }) { Text(stringResource(R.string.new_entry_keep_editing)) }
            },
        )
    }
}

/**
 * Back leads to onBack; ExitRequest leads to onExitConfirmed or onExitCancelled.
 */
private enum class DiscardTarget { Back, ExitRequest }

/**
 * Lays out both event fields, the detail disclosure, the save error and the save button. Expansion
 * and the open section are remembered here, so they reset when the form leaves composition, for
 * example while loading again.
 */
@Composable
private fun NewEntryForm(
    state: NewEntryUiState,
    values: EntryValues,
    onAction: (NewEntryAction) -> Unit,
    focusRequest: NewEntryFocusRequest?,
) {
    val dimensions = LocalSyncPointDimensions.current
    // One FocusRequester per focusable field, created once so the focus effect and the field
    // modifiers share the same instances.
    val requesters = remember { NewEntryFocusField.entries.associateWith { FocusRequester() } }
    var expanded by remember { mutableStateOf(false) }
    var activeSection by remember { mutableStateOf<EntryDetailSection?>(null) }

    // Keyed on the request's sequence, so asking for the same field twice still reruns; a null
    // request does nothing.
    LaunchedEffect(focusRequest?.sequence) {
        val field = focusRequest?.field ?: return@LaunchedEffect
        // Only a field that lives in a detail section expands the disclosure and selects that
        // section; other fields are focused directly.
        field.detailSectionForFocus()?.let {
            expanded = true
            activeSection = it
        }
        // The section's editor is composed on the next frame; focus it then.
        withFrameNanos { }
        // Any exception from requestFocus is dropped, so a request that cannot be served ends
        // quietly.
        runCatching { requesters.getValue(field).requestFocus() }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(dimensions.spacing.lg),
        verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
    ) {
        EventField(
            title = stringResource(R.string.new_entry_trigger_title),
            text = values.triggerEvent,
            type = values.type,
            error = EntryValidationError.TriggerEvent in state.errors,
            requester = requesters.getValue(NewEntryFocusField.TriggerEvent),
            onText = { onAction(NewEntryAction.TriggerEventChanged(it)) },
            onType = { onAction(NewEntryAction.TypeChanged(it)) },
        )
        EventField(
            title = stringResource(R.string.new_entry_matching_title),
            text = values.matchingEvent,
            type = values.matchingType,
            error = EntryValidationError.MatchingEvent in state.errors,
            requester = requesters.getValue(NewEntryFocusField.MatchingEvent),
            onText = { onAction(NewEntryAction.MatchingEventChanged(it)) },
            onType = { onAction(NewEntryAction.MatchingTypeChanged(it)) },
        )
        // The summary also depends on metadataWasEdited; the trailing lambda draws the editor for
        // a given section.
        EntryDetailsDisclosure(
            summary = values.detailSummary(state.metadataWasEdited),
            rows = detailRows(values),
            expanded = expanded,
            activeSection = activeSection,
            onExpandedChange = { expanded = it },
            onActiveSectionChange = { activeSection = it },
        ) { section ->
            DetailEditor(section, values, state.errors, requesters, onAction)
        }
        if (state.saveFailed) {
            Text(stringResource(R.string.new_entry_save_error), color = SyncPointColors.error)
        }
        // After a failed save, the button sends RetrySave. It is disabled while saving, so a
        // second tap cannot start another save.
        PrimaryGradientButton(
            text = stringResource(if (state.isSaving) R.string.new_entry_saving else R.string.new_entry_save),
            onClick = { onAction(if (state.saveFailed) NewEntryAction.RetrySave else NewEntryAction.Save) },
            enabled = !state.isSaving,
        )
    }
}

/**
 * A required text field with its own focus requester, followed by one chip per SynchronicityType
 * with the current type selected.
 */
@Composable
private fun EventField(
    title: String,
    text: String,
    type: SynchronicityType,
    error: Boolean,
    requester: FocusRequester,
    onText: (String) -> Unit,
    onType: (SynchronicityType) -> Unit,
) {
    OutlinedTextField(
        value = text,
        onValueChange = onText,
        label = { Text(title) },
        isError = error,
        supportingText = if (error) {
            { Text(stringResource(R.string.new_entry_required_error)) }
        } else {
            // A null supportingText leaves no helper line while the field is valid.
            null
        },
        modifier = Modifier.fillMaxWidth().focusRequester(requester),
    )
    // FlowRow wraps the chips onto further lines when they do not fit on one.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(LocalSyncPointDimensions.current.spacing.xs)) {
        SynchronicityType.entries.forEach { option ->
            FilterChip(
                selected = option == type,
                onClick = { onType(option) },
                label = { Text(stringResource(option.typeLabelResource())) },
            )
        }
    }
}

/**
 * Builds one summary row per detail section, in display order. Blank notes and empty tags fall
 * back to the not-added text, and a blank location is left out. Witnesses shows the custom source
 * when it is non-blank, else the source label, then the people: customSource "radio" with people
 * [neighbour] reads "radio, neighbour". Significance fills its label with the rating and the top
 * of RATED_SIGNIFICANCE_RANGE.
 */
@Composable
private fun detailRows(values: EntryValues): List<EntryDetailSummaryRow> {
    val none = stringResource(R.string.new_entry_detail_not_added)
    val zone = values.zoneOrDefault()
    val gap = values.timeGap
    return listOf(
        EntryDetailSummaryRow(
            EntryDetailSection.Description,
            stringResource(R.string.new_entry_notes_title),
            values.notes?.takeIf { it.isNotBlank() } ?: none,
        ),
        EntryDetailSummaryRow(
            EntryDetailSection.TimeGap,
            stringResource(R.string.new_entry_time_gap_title),
            stringResource(gap.category.timeGapLabelResource()),
        ),
        EntryDetailSummaryRow(
            EntryDetailSection.Witnesses,
            stringResource(R.string.new_entry_witnesses_title),
            (listOf(values.customSource?.takeIf { it.isNotBlank() } ?: stringResource(values.source.sourceLabelResource())) + values.people)
                .joinToString(", "),
        ),
        EntryDetailSummaryRow(
            EntryDetailSection.Tags,
            stringResource(R.string.new_entry_tags_title),
            values.tags.joinToString(", ").ifEmpty { none },
        ),
        EntryDetailSummaryRow(
            EntryDetailSection.Significance,
            stringResource(R.string.new_entry_significance_title),
            stringResource(significanceLabelResource(values.significance), values.significance, RATED_SIGNIFICANCE_RANGE.last),
        ),
        EntryDetailSummaryRow(
            EntryDetailSection.WhereAndWhen,
            stringResource(R.string.new_entry_where_when_title),
            listOfNotNull(values.eventAt.atZone(zone).toLocalDateTime().toString(), values.location?.takeIf { it.isNotBlank() })
                .joinToString(", "),
        ),
    )
}

/**
 * Draws the editor for one detail section and sends every change as an action. Validation errors
 * for the time gap, significance and event zone show under their editors.
 */
@Composable
private fun DetailEditor(
    section: EntryDetailSection,
    values: EntryValues,
    errors: Set<EntryValidationError>,
    requesters: Map<NewEntryFocusField, FocusRequester>,
    onAction: (NewEntryAction) -> Unit,
) {
    val spacing = LocalSyncPointDimensions.current.spacing
    // Full width plus the field's requester, so a focus request for that field lands on this
    // editor.
    fun field(field: NewEntryFocusField) = Modifier.fillMaxWidth().focusRequester(requesters.getValue(field))
    Column(verticalArrangement = Arrangement.spacedBy(spacing.sm)) {
        when (section) {
            EntryDetailSection.Description -> OutlinedTextField(
                value = values.notes.orEmpty(),
                onValueChange = { onAction(NewEntryAction.NotesChanged(it)) },
                label = { Text(stringResource(R.string.new_entry_notes_title)) },
                modifier = field(NewEntryFocusField.Notes),
            )
            EntryDetailSection.TimeGap -> {
                FlowRow(
                    modifier = field(NewEntryFocusField.TimeGap),
                    horizontalArrangement = Arrangement.spacedBy(spacing.xs),
                ) {
                    // Tapping a chip sends a TimeGap built from the category alone; this is also
                    // how Custom is chosen before any duration is typed.
                    TimeGapCategory.entries.forEach { category ->
                        FilterChip(
                            selected = values.timeGap.category == category,
                            onClick = { onAction(NewEntryAction.TimeGapChanged(TimeGap(category))) },
                            label = { Text(stringResource(category.timeGapLabelResource())) },
                        )
                    }
                }
                if (values.timeGap.category == TimeGapCategory.Custom) {
                    // Only positive whole seconds are reported: "90" sends Custom with 90 seconds,
                    // while "0", "-5" or "abc" stay in the field, marked as an error.
                    ParsedField(
                        initial = values.timeGap.customDuration?.seconds?.toString().orEmpty(),
                        label = stringResource(R.string.new_entry_custom_gap_seconds),
                        parse = { it.toLongOrNull()?.takeIf { seconds -> seconds > 0 } },
                        onParsed = { onAction(NewEntryAction.TimeGapChanged(TimeGap(TimeGapCategory.Custom, Duration.ofSeconds(it)))) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                if (EntryValidationError.TimeGap in errors) {
                    Text(stringResource(R.string.new_entry_time_gap_error), color = SyncPointColors.error)
                }
            }
            EntryDetailSection.Witnesses -> {
                FlowRow(
                    modifier = field(NewEntryFocusField.Source),
                    horizontalArrangement = Arrangement.spacedBy(spacing.xs),
                ) {
                    SynchronicitySource.entries.forEach { source ->
                        FilterChip(
                            selected = values.source == source,
                            onClick = { onAction(NewEntryAction.SourceChanged(source)) },
                            label = { Text(stringResource(source.sourceLabelResource())) },
                        )
                    }
                }
                // This field has no requester, so a Source focus request lands on the chip row
                // above.
                OutlinedTextField(
                    value = values.customSource.orEmpty(),
                    onValueChange = { onAction(NewEntryAction.CustomSourceChanged(it)) },
                    label = { Text(stringResource(R.string.new_entry_custom_source)) },
                    modifier = Modifier.fillMaxWidth(),
                )
                // People are edited as one comma-separated field; see ListField.
                ListField(values.people, stringResource(R.string.new_entry_people), field(NewEntryFocusField.People)) {
                    onAction(NewEntryAction.PeopleChanged(it))
                }
            }
            // Tags use the same comma-separated field as people.
            EntryDetailSection.Tags -> ListField(values.tags, stringResource(R.string.new_entry_tags_title), field(NewEntryFocusField.Tags)) {
                onAction(NewEntryAction.TagsChanged(it))
            }
            EntryDetailSection.Significance -> {
                SignificanceRating(
                    rating = values.significance,
                    onRatingChange = { onAction(NewEntryAction.SignificanceChanged(it)) },
                    modifier = field(NewEntryFocusField.Significance),
                )
                if (EntryValidationError.Significance in errors) {
                    Text(stringResource(R.string.new_entry_significance_error), color = SyncPointColors.error)
                }
            }
            EntryDetailSection.WhereAndWhen -> {
                // The stored instant is shown in the entry's zone, or in the device zone when that
                // id fails to parse.
                val local = values.eventAt.atZone(values.zoneOrDefault())
                // Dates must be ISO yyyy-MM-dd; any other text is kept and flagged instead of
                // reported.
                ParsedField(
                    initial = local.toLocalDate().toString(),
                    label = stringResource(R.string.new_entry_date),
                    parse = { runCatching { LocalDate.parse(it) }.getOrNull() },
                    onParsed = { onAction(NewEntryAction.EventDateChanged(it)) },
                    modifier = field(NewEntryFocusField.EventDate),
                )
                // Seconds and nanos are dropped for display, so 09:05:30 shows as 09:05.
                // LocalTime.parse accepts ISO times such as 09:05 or 09:05:30.
                ParsedField(
                    initial = local.toLocalTime().withSecond(0).withNano(0).toString(),
                    label = stringResource(R.string.new_entry_time),
                    parse = { runCatching { LocalTime.parse(it) }.getOrNull() },
                    onParsed = { onAction(NewEntryAction.EventTimeChanged(it)) },
                    modifier = field(NewEntryFocusField.EventTime),
                )
                if (EntryValidationError.EventZone in errors) {
                    Text(stringResource(R.string.new_entry_zone_error), color = SyncPointColors.error)
                }
                // Location text is sent on every keystroke, without parsing.
                OutlinedTextField(
                    value = values.location.orEmpty(),
                    onValueChange = { onAction(NewEntryAction.LocationChanged(it)) },
                    label = { Text(stringResource(R.string.entry_detail_location)) },
                    modifier = field(NewEntryFocusField.Location),
                )
            }
        }
    }
}

/** Comma-separated names; the typed text is kept so a trailing comma survives. */
@Composable
private fun ListField(items: List<String>, label: String, modifier: Modifier, onChange: (List<String>) -> Unit) {
    // Seeded from items once; after that the field shows what was typed, so later changes to items
    // do not rewrite it.
    var text by remember { mutableStateOf(items.joinToString(", ")) }
    // Each edit is split on commas, trimmed and stripped of empty parts: "a, b," sends [a, b]
    // while the field keeps the trailing comma.
    OutlinedTextField(
        value = text,
        onValueChange = { typed ->
            text = typed
            onChange(typed.split(',').map { it.trim() }.filter { it.isNotEmpty() })
        },
        label = { Text(label) },
        supportingText = { Text(stringResource(R.string.new_entry_comma_hint), style = SyncPointTextStyles.caption) },
        modifier = modifier,
    )
}

/** A text field that reports its value only when it parses. */
@Composable
private fun <T> ParsedField(
    initial: String,
    label: String,
    parse: (String) -> T?,
    onParsed: (T) -> Unit,
    modifier: Modifier,
) {
    // Seeded from initial once and not rekeyed, so the field keeps unparsable text while the last
    // valid value stays in the caller's state.
    var text by remember { mutableStateOf(initial) }
    // onParsed fires only for text that parses; isError parses the current text again on every
    // recomposition.
    OutlinedTextField(
        value = text,
        onValueChange = { typed ->
            text = typed
            parse(typed)?.let(onParsed)
        },
        label = { Text(label) },
        isError = parse(text) == null,
        singleLine = true,
        modifier = modifier,
    )
}

/**
 * Any failure to build a ZoneId from eventZoneId falls back to the device's default zone.
 */
private fun EntryValues.zoneOrDefault(): ZoneId =
    runCatching { ZoneId.of(eventZoneId) }.getOrDefault(ZoneId.systemDefault())
