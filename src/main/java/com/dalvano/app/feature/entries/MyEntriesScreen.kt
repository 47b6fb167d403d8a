/*
 * Renders a list of the user's entries and lets each one be opened, edited or deleted. The screen
 * keeps no state of its own: everything comes from MyEntriesUiState, and user intents go back
 * through onAction, while navigation goes straight to onBack, onEntrySelected and onEdit. The body
 * area shows exactly one of four views: loading, load error, empty, or the list. Deleting takes
 * two steps: a card's Delete button sends RequestDelete, and the state's pendingDelete then drives
 * a confirmation dialog whose buttons send ConfirmDelete or CancelDelete. A failed delete is shown
 * in a separate dialog.
 */
package com.dalvano.app.feature.entries

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.dalvano.app.R
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.screenPaddingFor
import com.dalvano.app.core.designsystem.theme.windowWidthClass
import com.dalvano.app.core.model.SynchronicityEntry
import com.dalvano.app.core.ui.ChildScreenHeader
import com.dalvano.app.core.ui.EntryCard
import com.dalvano.app.core.ui.EmptyState
import com.dalvano.app.core.ui.ErrorState
import com.dalvano.app.core.ui.LoadingState
import com.dalvano.app.core.ui.entryCardPresentation
import com.dalvano.app.core.ui.formatEntryTimestamp

/**
 * Callers must rebuild state in response to each MyEntriesAction, because nothing here changes
 * what is shown.
 */
@Composable
fun MyEntriesScreen(
    state: MyEntriesUiState,
    onBack: () -> Unit,
    onEntrySelected: (String) -> Unit,
    onEdit: (String) -> Unit,
    onAction: (MyEntriesAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The dimensions are read once here, then used both for the window padding and for the max
    // width that every body branch shares.
    val dimensions = LocalSyncPointDimensions.current
    Column(
        modifier = modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ChildScreenHeader(
            title = stringResource(R.string.my_entries_title),
            onBack = onBack,
            subtitle = stringResource(R.string.my_entries_subtitle),
        )

        // The weight(1f) gives the body all the height left below the header. BoxWithConstraints
        // exposes maxWidth, which drives the responsive horizontal padding.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            // The padding comes from a width class computed from the available width, not the full
            // screen width, so it follows the space left in the parent layout.
            val screenPadding = screenPaddingFor(dimensions, windowWidthClass(dimensions, maxWidth))
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = screenPadding),
                contentAlignment = Alignment.TopCenter,
            ) {
                // Branch order matters: isLoading is checked first, so the spinner wins even if
                // loadFailed is also true. The empty view appears only when neither loading nor
                // failed, so a failed load with no entries shows the error, not the empty view.
                when {
                    state.isLoading -> {
                        LoadingState(
                            message = stringResource(R.string.my_entries_loading),
                            modifier = Modifier.widthIn(max = dimensions.homeTimelineMaxWidth),
                        )
                    }
                    // Retry does not reload anything here; it only sends RetryLoad and waits for
                    // new state.
                    state.loadFailed -> {
                        ErrorState(
                            icon = ImageVector.vectorResource(R.drawable.ic_warning),
                            title = stringResource(R.string.entries_error_title),
                            body = stringResource(R.string.entries_error_body),
                            actionLabel = stringResource(R.string.retry),
                            onAction = { onAction(MyEntriesAction.RetryLoad) },
                            modifier = Modifier.widthIn(max = dimensions.homeTimelineMaxWidth),
                        )
                    }
                    state.entries.isEmpty() -> {
                        EmptyState(
                            icon = ImageVector.vectorResource(R.drawable.ic_list),
                            title = stringResource(R.string.my_entries_empty_title),
                            body = stringResource(R.string.my_entries_empty_body),
                            modifier = Modifier.widthIn(max = dimensions.homeTimelineMaxWidth),
                        )
                    }
                    else -> {
                        // The list's analyzed-id parameter is fed from
                        // state.semanticModelEntryIds. onDelete only wraps the id in
                        // RequestDelete, so no entry is removed without the confirmation dialog.
                        EntryManagementList(
                            entries = state.entries,
                            geminiAnalyzedEntryIds = state.semanticModelEntryIds,
                            onEntrySelected = onEntrySelected,
                            onEdit = onEdit,
                            onDelete = { entryId ->
                                onAction(MyEntriesAction.RequestDelete(entryId))
                            },
                            modifier = Modifier.widthIn(max = dimensions.homeTimelineMaxWidth),
                        )
                    }
                }
            }
        }
    }

    // Both dialogs sit outside the Column, so they overlay whichever body branch is showing. Their
    // conditions are independent, so if pendingDelete and deleteFailed are both set, both dialogs
    // are composed.
    state.pendingDelete?.let { pendingEntry ->
        DeleteEntryDialog(
            entry = pendingEntry,
            deleting = state.isDeleting,
            onConfirm = { onAction(MyEntriesAction.ConfirmDelete) },
            onDismiss = { onAction(MyEntriesAction.CancelDelete) },
        )
    }

    // Both the outside tap and the button send the same DismissDeleteError action, so either path
    // clears the error the same way.
    if (state.deleteFailed) {
        AlertDialog(
            onDismissRequest = { onAction(MyEntriesAction.DismissDeleteError) },
            title = { Text(stringResource(R.string.entries_error_title)) },
            text = { Text(stringResource(R.string.my_entries_delete_error_body)) },
            confirmButton = {
                TextButton(onClick = { onAction(MyEntriesAction.DismissDeleteError) }) {
                    Text(stringResource(R.string.dismiss))
                }
            },
        )
    }
}

/**
 * Turns each entry into a card whose callbacks capture that entry's id, so the caller's callbacks
 * receive ids rather than entries.
 */
@Composable
private fun EntryManagementList(
    entries: List<SynchronicityEntry>,
    geminiAnalyzedEntryIds: Set<String>,
    onEntrySelected: (String) -> Unit,
    onEdit: (String) -> Unit,
    onDelete: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val dimensions = LocalSyncPointDimensions.current
    val context = LocalContext.current
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(
            top = dimensions.spacing.lg,
            bottom = dimensions.spacing.xxxl,
        ),
        verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
    ) {
        // Keying by entry.id keeps each item's composition tied to its entry when the list
        // changes, for example after a delete. Ids must be unique, because LazyColumn rejects
        // duplicate keys.
        items(
            items = entries,
            key = { entry -> entry.id },
        ) { entry ->
            EntryManagementCard(
                entry = entry,
                isGeminiAnalyzed = entry.id in geminiAnalyzedEntryIds,
                onEntrySelected = { onEntrySelected(entry.id) },
                onEdit = { onEdit(entry.id) },
                onDelete = { onDelete(entry.id) },
            )
        }
    }
}

/**
 * While deleting is true, both buttons are disabled and outside taps are ignored. The dialog can
 * then only close when the state clears pendingDelete.
 */
@Composable
private fun DeleteEntryDialog(
    entry: SynchronicityEntry,
    deleting: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The description string is resolved here, in composable scope, because the semantics block
    // below is not composable and cannot call stringResource.
    val confirmDeleteDescription = stringResource(R.string.my_entries_confirm_delete_description)
    AlertDialog(
        // Outside taps are ignored while a delete is in progress.
        onDismissRequest = { if (!deleting) onDismiss() },
        title = { Text(stringResource(R.string.my_entries_delete_title)) },
        text = {
            Text(
                text = stringResource(
                    R.string.my_entries_delete_body,
                    entry.triggerEvent,
                    entry.matchingEvent,
                ),
            )
        },
        confirmButton = {
            TextButton(
                enabled = !deleting,
                onClick = onConfirm,
                modifier = Modifier.semantics {
                    // Accessibility services read this fixed description instead of the button's
                    // visible label, including while the label reads as deleting.
                    contentDescription = confirmDeleteDescription
                },
            ) {
                // The label reflects the in-progress state, e.g. deleting=true shows the deleting
                // string on a disabled button.
                Text(
                    text = if (deleting) {
                        stringResource(R.string.my_entries_deleting)
                    } else {
                        stringResource(R.string.my_entries_delete)
                    },
                    color = SyncPointColors.error,
                )
            }
        },
        dismissButton = {
            TextButton(
                enabled = !deleting,
                onClick = onDismiss,
            ) {
                Text(stringResource(R.string.cancel))
            }
        },
    )
}

/**
 * Opens the entry from either the card tap or the Open button, since both call onEntrySelected.
 * Delete only forwards the request upward.
 */
@Composable
private fun EntryManagementCard(
    entry: SynchronicityEntry,
    isGeminiAnalyzed: Boolean,
    onEntrySelected: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    Column {
        EntryCard(
            entry = entry,
            presentation = entryCardPresentation(entry, isGeminiAnalyzed),
            timestamp = formatEntryTimestamp(LocalContext.current, entry),
            modifier = Modifier.clickable(onClick = onEntrySelected),
        )
        // The action row uses the small spacing token, separate from the larger gap the list puts
        // between cards.
        Row(horizontalArrangement = Arrangement.spacedBy(LocalSyncPointDimensions.current.spacing.sm)) {
            TextButton(onClick = onEntrySelected) { Text(stringResource(R.string.my_entries_open)) }
            TextButton(onClick = onEdit) { Text(stringResource(R.string.my_entries_edit)) }
            TextButton(onClick = onDelete) { Text(stringResource(R.string.my_entries_delete), color = SyncPointColors.error) }
        }
    }
}
