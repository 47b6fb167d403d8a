/*
 * Renders the home screen from a HomeUiState, with a header and action row that always show and a
 * loading, error or content body picked by the state. For Content, a spotlight card shows the data
 * spotlight result, and when paid analysis is enabled it also shows the deep scan control, any
 * deep scan message and a link to more analyses. Recent entries are split: the first sits in a
 * panel beside the journal summary, and the rest follow below the capture section. Every user
 * action goes up through a callback, and the only local state is a scroll state and a remembered
 * click lambda per entry. The deep scan confirmation dialog is drawn after the layout, only for
 * Content that carries a dialog, and only when paid analysis is enabled.
 */
package com.dalvano.app.feature.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import com.dalvano.app.R
import com.dalvano.app.core.analysis.GreetingPeriod
import com.dalvano.app.core.analysis.spotlight.DataSpotlightRecord
import com.dalvano.app.core.analysis.spotlight.DataSpotlightStatus
import com.dalvano.app.core.designsystem.component.SecondaryButton
import com.dalvano.app.core.designsystem.component.SyncPointCard
import com.dalvano.app.core.designsystem.theme.CosmicHomeStyle
import com.dalvano.app.core.designsystem.theme.LocalCosmicHome
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointAccent
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles
import com.dalvano.app.core.ui.EmptyState
import com.dalvano.app.core.ui.EntryCard
import com.dalvano.app.core.ui.LoadingState
import com.dalvano.app.core.ui.ErrorState
import com.dalvano.app.core.ui.entryCardPresentation
import com.dalvano.app.core.ui.formatEntryTimestamp
import com.dalvano.app.feature.analysis.DeepScanActionState
import com.dalvano.app.feature.analysis.DeepScanConfirmationDialog
import com.dalvano.app.feature.analysis.DeepScanDialog

/**
 * Top-level home composable; the caller supplies the state, the greeting text and all callbacks,
 * and paidAnalysisEnabled defaults to true, so paid features show unless the caller turns them
 * off.
 */
@Composable
fun HomeScreen(
    state: HomeUiState,
    greeting: String,
    onAdd: () -> Unit,
    onSettings: () -> Unit,
    onEntrySelected: (String) -> Unit = {},
    onPatterns: () -> Unit = {},
    onTimeline: () -> Unit = {},
    onMyEntries: () -> Unit = {},
    onRetry: () -> Unit,
    onDataSpotlightRefresh: () -> Unit = {},
    onDeepScanAction: () -> Unit = {},
    onMoreAnalyses: () -> Unit = {},
    onDeepScanDialogConfirm: () -> Unit = {},
    onDeepScanDialogDismiss: () -> Unit = {},
    onDeepScanMessageDismiss: () -> Unit = {},
    paidAnalysisEnabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val dimensions = LocalSyncPointDimensions.current
    // Everything laid out inside this block reads LocalCosmicHome as true; the confirmation dialog
    // below is called after the block closes, so it does not get this value.
    CompositionLocalProvider(LocalCosmicHome provides true) {
        BoxWithConstraints(modifier.fillMaxSize()) {
            // Breakpoints are checked widest first, so a width that clears both takes the expanded
            // padding, one that clears only the compact breakpoint takes the medium padding, and
            // anything narrower takes the compact padding.
            val screenPadding = when {
                maxWidth >= dimensions.expandedBreakpoint -> dimensions.expandedScreenPadding
                maxWidth >= dimensions.compactBreakpoint -> dimensions.mediumScreenPadding
                else -> dimensions.compactScreenPadding
            }
            // TopCenter alignment centers the width-capped column once the screen is wider than
            // homeTimelineMaxWidth.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                val contentScroll = rememberScrollState()
                // widthIn comes before fillMaxWidth, so the column fills the width only up to the
                // cap; padding comes after verticalScroll, so the padding scrolls with the content
                // instead of staying fixed.
                Column(
                    modifier = Modifier
                        .widthIn(max = dimensions.homeTimelineMaxWidth)
                        .fillMaxWidth()
                        .verticalScroll(contentScroll)
                        .padding(horizontal = screenPadding, vertical = dimensions.spacing.lg),
                    verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The display name exists only in Content, so the header gets null while the
                    // screen is loading or showing an error.
                    CosmicHomeHeader((state as? HomeUiState.Content)?.displayName, greeting, onSettings)
                    // The add, patterns and timeline actions are placed outside the state switch,
                    // so they stay usable during loading and error.
                    HomeActions(onAdd, onPatterns, onTimeline)

                    when (state) {
                        HomeUiState.Loading ->
                            LoadingState(
                                message = stringResource(R.string.home_loading),
                                accent = SyncPointAccent.Violet,
                            )

                        // The error body reuses the entries error strings, and its action calls
                        // onRetry.
                        HomeUiState.Error -> {
                            ErrorState(
                                icon = ImageVector.vectorResource(R.drawable.ic_warning),
                                title = stringResource(R.string.entries_error_title),
                                body = stringResource(R.string.entries_error_body),
                                actionLabel = stringResource(R.string.retry),
                                onAction = onRetry,
                            )
                        }

                        is HomeUiState.Content ->
                            HomeContent(
                                state = state,
                                onAdd = onAdd,
                                onEntrySelected = onEntrySelected,
                                onDataSpotlightRefresh = onDataSpotlightRefresh,
                                onDeepScanAction = onDeepScanAction,
                                onMoreAnalyses = onMoreAnalyses,
                                onDeepScanMessageDismiss = onDeepScanMessageDismiss,
                                paidAnalysisEnabled = paidAnalysisEnabled,
                                onMyEntries = onMyEntries,
                            )
                    }
                }
            }
        }
    }
    // The dialog is drawn even while the Loading or Error layout shows, as long as the state is
    // Content with a dialog; turning paidAnalysisEnabled off hides it even when the state still
    // holds one.
    state.deepScanDialogOrNull()
        ?.takeIf { paidAnalysisEnabled }
        ?.let { dialog ->
            DeepScanConfirmationDialog(
                dialog = dialog,
                onConfirm = onDeepScanDialogConfirm,
                onDismiss = onDeepScanDialogDismiss,
            )
        }
}

/**
 * Lays out the Content body in a fixed order: spotlight card, the panel row with the first recent
 * entry and the journal, the capture section, then any remaining entries.
 */
@Composable
private fun HomeContent(
    state: HomeUiState.Content,
    onAdd: () -> Unit,
    onEntrySelected: (String) -> Unit,
    onDataSpotlightRefresh: () -> Unit,
    onDeepScanAction: () -> Unit,
    onMoreAnalyses: () -> Unit,
    onDeepScanMessageDismiss: () -> Unit,
    paidAnalysisEnabled: Boolean,
    onMyEntries: () -> Unit,
) {
    val dimensions = LocalSyncPointDimensions.current

    // hasEntries comes from the summary's total count, not from recentEntries, so the spotlight
    // can treat the user as having entries even when the recent list is empty.
    DataSpotlightCard(
        spotlight = state.dataSpotlight,
        serviceAvailable = state.dataSpotlightServiceAvailable,
        hasEntries = state.summary.totalEntries > 0,
        onRefresh = onDataSpotlightRefresh,
        deepScanAction = state.deepScanAction,
        deepScanMessage = state.deepScanMessage,
        onDeepScanAction = onDeepScanAction,
        onMoreAnalyses = onMoreAnalyses,
        onDeepScanMessageDismiss = onDeepScanMessageDismiss,
        paidAnalysisEnabled = paidAnalysisEnabled,
    )

    HomePanelRow(
        first = {
            Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md)) {
                // The heading takes the leftover width through weight(1f), which keeps the
                // see-entries button at the row's end; heading() lets screen readers jump to this
                // section.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        text = stringResource(R.string.home_recent_entries),
                        modifier = Modifier
                            .weight(1f)
                            .semantics { heading() },
                        color = CosmicHomeStyle.text,
                        style = CosmicHomeStyle.section,
                    )
                    TextButton(onClick = onMyEntries) {
                        Text(stringResource(R.string.home_see_entries))
                    }
                }
                // With no recent entries the panel shows an empty state; otherwise it shows only
                // the entry at index 0, and the rest are drawn below.
                if (state.recentEntries.isEmpty()) {
                    EmptyState(
                        icon = ImageVector.vectorResource(R.drawable.sp_sparkle),
                        title = stringResource(R.string.home_empty_title),
                        body = stringResource(R.string.home_empty_body),
                        accent = SyncPointAccent.Violet,
                    )
                } else {
                    HomeRecentEntry(state, 0, onEntrySelected)
                }
            }
        },
        second = { HomeJournal(state.summary) },
    )
    // Capture sits between the first entry and the remaining ones, so the add prompt stays close
    // to the top of the list.
    HomeCapture(onAdd = onAdd)

    // Example with three entries: index 0 was drawn in the panel, drop(1) yields two entries at
    // local indices 0 and 1, and index + 1 maps them back to list positions 1 and 2.
    if (state.recentEntries.size > 1) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md)) {
            // Keying by entry id keeps each card's composition with its entry when the list
            // shifts, not with its position.
            state.recentEntries.drop(1).forEachIndexed { index, entry ->
                key(entry.id) {
                    HomeRecentEntry(state, index + 1, onEntrySelected)
                }
            }
        }
    }
}

/**
 * Shows the spotlight text or a status line for it, then the deep scan controls when paid analysis
 * is enabled.
 */
@Composable
private fun DataSpotlightCard(
    spotlight: DataSpotlightRecord?,
    serviceAvailable: Boolean,
    hasEntries: Boolean,
    onRefresh: () -> Unit,
    deepScanAction: DeepScanActionState,
    deepScanMessage: HomeDeepScanMessage?,
    onDeepScanAction: () -> Unit,
    onMoreAnalyses: () -> Unit,
    onDeepScanMessageDismiss: () -> Unit,
    paidAnalysisEnabled: Boolean,
) {
    val dimensions = LocalSyncPointDimensions.current
    SyncPointCard(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("data_spotlight_card"),
        accent = SyncPointAccent.Violet,
    ) {
        // A polite live region makes accessibility services announce changes to the card's text
        // without cutting off current speech.
        Column(
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = ImageVector.vectorResource(R.drawable.sp_sparkle),
                    contentDescription = null,
                    tint = SyncPointColors.primary,
                )
                Text(
                    text = stringResource(R.string.data_spotlight_title),
                    modifier = Modifier.weight(1f),
                    color = CosmicHomeStyle.text,
                    style = CosmicHomeStyle.section,
                )
            }
            when {
                // Branch order matters. With the service down and entries saved, any spotlight
                // that is not COMPLETE shows the unavailable text with no refresh button. A
                // COMPLETE one falls through and still shows its statement. With no entries, this
                // branch is skipped, so a null spotlight shows the no-entries text.
                !serviceAvailable && hasEntries && spotlight?.status != DataSpotlightStatus.COMPLETE ->
                    Text(
                        stringResource(R.string.data_spotlight_unavailable),
                        color = SyncPointColors.textSecondary,
                        style = SyncPointTextStyles.supportingBody,
                    )
                // After this branch spotlight is smart-cast to non-null; hasEntries picks between
                // the not-ready and no-entries texts.
                spotlight == null ->
                    Text(
                        text = stringResource(
                            if (hasEntries) R.string.data_spotlight_not_ready
                            else R.string.data_spotlight_no_entries
                        ),
                        color = SyncPointColors.textSecondary,
                        style = SyncPointTextStyles.supportingBody,
                    )

                // A COMPLETE record must carry a statement; requireNotNull throws
                // IllegalArgumentException if it is null, so the state producer has to keep that
                // invariant.
                spotlight.status == DataSpotlightStatus.COMPLETE -> {
                    Text(
                        text = requireNotNull(spotlight.statement),
                        color = SyncPointColors.textPrimary,
                        style = SyncPointTextStyles.body,
                    )
                    // An attribution caption is shown only with a completed statement, followed by
                    // a refresh action.
                    Text(
                        text = stringResource(R.string.data_spotlight_generated_by_gemini),
                        color = SyncPointColors.textMuted,
                        style = SyncPointTextStyles.caption,
                    )
                    TextButton(onClick = onRefresh) {
                        Text(stringResource(R.string.data_spotlight_refresh))
                    }
                }

                spotlight.status == DataSpotlightStatus.PENDING ->
                    Text(
                        stringResource(R.string.data_spotlight_pending),
                        color = SyncPointColors.textSecondary,
                        style = SyncPointTextStyles.supportingBody,
                    )

                // A failed spotlight gets the retry label, but it calls the same onRefresh as the
                // refresh buttons.
                spotlight.status == DataSpotlightStatus.FAILED -> {
                    Text(
                        stringResource(R.string.data_spotlight_failed),
                        color = SyncPointColors.textSecondary,
                        style = SyncPointTextStyles.supportingBody,
                    )
                    TextButton(onClick = onRefresh) {
                        Text(stringResource(R.string.data_spotlight_retry))
                    }
                }

                else -> {
                    // Catches every other status with the service available: it shows the
                    // unavailable text and, unlike the first branch, offers refresh.
                    Text(
                        stringResource(R.string.data_spotlight_unavailable),
                        color = SyncPointColors.textSecondary,
                        style = SyncPointTextStyles.supportingBody,
                    )
                    TextButton(onClick = onRefresh) {
                        Text(stringResource(R.string.data_spotlight_refresh))
                    }
                }
            }
            // Both the deep scan control and the more-analyses link are hidden together when paid
            // analysis is disabled.
            if (paidAnalysisEnabled) {
                DeepScanDiscoveryAction(
                    action = deepScanAction,
                    message = deepScanMessage,
                    onAction = onDeepScanAction,
                    onMessageDismiss = onDeepScanMessageDismiss,
                )
                // The text button is given at least the minimum touch target in both directions
                // and is exposed to accessibility services as a button.
                TextButton(
                    onClick = onMoreAnalyses,
                    modifier = Modifier
                        .defaultMinSize(
                            minWidth = dimensions.minimumTouchTarget,
                            minHeight = dimensions.minimumTouchTarget,
                        )
                        .semantics { role = Role.Button },
                ) {
                    Text(stringResource(R.string.analysis_more_title))
                }
            }
        }
    }
}

/**
 * Maps the deep scan action state to one control, with an optional caption or label, and then
 * shows the pending message with a dismiss button if there is one.
 */
@Composable
private fun DeepScanDiscoveryAction(
    action: DeepScanActionState,
    message: HomeDeepScanMessage?,
    onAction: () -> Unit,
    onMessageDismiss: () -> Unit,
) {
    val dimensions = LocalSyncPointDimensions.current
    Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
        when (action) {
            is DeepScanActionState.NeedsEntries -> {
                // The button is disabled, so onAction never fires here; it only tells the user
                // that more entries are needed.
                SecondaryButton(
                    label = stringResource(R.string.deep_scan_needs_entries),
                    onClick = onAction,
                    enabled = false,
                    fullWidth = true,
                )
                // With saved scans available, the caption combines the remaining-entries plural
                // and the saved-scans plural. For example, remaining = 3 and availableCount = 1
                // fill the detail string with the plural forms for 3 and 1. With none saved, only
                // the remaining-entries plural is shown.
                if (action.availableCount > 0) Text(
                    stringResource(
                        R.string.deep_scan_needs_entries_detail,
                        pluralStringResource(
                            R.plurals.deep_scan_more_entries,
                            action.remaining,
                            action.remaining,
                        ),
                        pluralStringResource(
                            R.plurals.deep_scan_saved_scans,
                            action.availableCount,
                            action.availableCount,
                        ),
                    ),
                    color = SyncPointColors.textSecondary,
                    style = SyncPointTextStyles.caption,
                ) else Text(
                    text = pluralStringResource(
                        R.plurals.deep_scan_more_entries,
                        action.remaining,
                        action.remaining,
                    ),
                    color = SyncPointColors.textSecondary,
                    style = SyncPointTextStyles.caption,
                )
            }

            is DeepScanActionState.Buy ->
                SecondaryButton(
                    label = stringResource(R.string.deep_scan_buy, action.formattedPrice),
                    onClick = onAction,
                    fullWidth = true,
                )

            is DeepScanActionState.Available -> {
                // The count is passed both as the plural quantity and as the format argument, so
                // the number appears in the chosen form.
                Text(
                    text = pluralStringResource(
                        R.plurals.deep_scan_available_count,
                        action.count,
                        action.count,
                    ),
                    color = SyncPointColors.textSecondary,
                    style = SyncPointTextStyles.caption,
                )
                SecondaryButton(
                    label = stringResource(R.string.deep_scan_run),
                    onClick = onAction,
                    fullWidth = true,
                )
            }

            // Pending and Finalizing are matched as single values, not by type, and both show a
            // disabled button while a purchase is in flight.
            DeepScanActionState.Pending ->
                SecondaryButton(
                    label = stringResource(R.string.deep_scan_purchase_pending),
                    onClick = onAction,
                    enabled = false,
                    fullWidth = true,
                )

            DeepScanActionState.Finalizing ->
                SecondaryButton(
                    label = stringResource(R.string.deep_scan_purchase_finalizing),
                    onClick = onAction,
                    enabled = false,
                    fullWidth = true,
                )

            is DeepScanActionState.Running -> {
                // Running keeps the button enabled, so onAction can open the progress view.
                DeepScanStateLabel(stringResource(R.string.deep_scan_running))
                SecondaryButton(
                    label = stringResource(R.string.deep_scan_view_progress),
                    onClick = onAction,
                    fullWidth = true,
                )
            }

            is DeepScanActionState.Retryable -> {
                // An interrupted scan shows a status label and an enabled retry button that goes
                // through the same onAction.
                DeepScanStateLabel(stringResource(R.string.deep_scan_interrupted))
                SecondaryButton(
                    label = stringResource(R.string.deep_scan_retry),
                    onClick = onAction,
                    fullWidth = true,
                )
            }

            is DeepScanActionState.Complete -> {
                // Title and summary come straight from the state rather than from resources, so
                // they show whatever text the report holds.
                Text(
                    action.title,
                    color = SyncPointColors.textPrimary,
                    style = SyncPointTextStyles.cardTitle,
                )
                Text(
                    action.summary,
                    color = SyncPointColors.textSecondary,
                    style = SyncPointTextStyles.supportingBody,
                )
                SecondaryButton(
                    label = stringResource(R.string.deep_scan_view_report),
                    onClick = onAction,
                    fullWidth = true,
                )
            }

            is DeepScanActionState.Unavailable ->
                SecondaryButton(
                    label = stringResource(R.string.deep_scan_unavailable),
                    onClick = onAction,
                    enabled = false,
                    fullWidth = true,
                )
        }
        // The message row is independent of the action state and stays until onMessageDismiss
        // clears it upstream.
        message?.let {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics(mergeDescendants = false) {
                        liveRegion = LiveRegionMode.Polite
                    },
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The inner call is the private extension below, which returns a resource id; the
                // outer call is Compose's stringResource, which resolves that id to text.
                Text(
                    text = stringResource(it.stringResource()),
                    modifier = Modifier.weight(1f),
                    color = SyncPointColors.textSecondary,
                    style = SyncPointTextStyles.caption,
                )
                TextButton(onClick = onMessageDismiss) {
                    Text(stringResource(R.string.action_dismiss))
                }
            }
        }
    }
}

/**
 * Shared style for the running and interrupted status lines above the deep scan buttons.
 */
@Composable
private fun DeepScanStateLabel(text: String) {
    Text(
        text = text,
        color = SyncPointColors.textPrimary,
        style = SyncPointTextStyles.supportingBody,
    )
}

/**
 * Used as an expression with no else, this when must cover every HomeDeepScanMessage value, so a
 * new message fails to compile until it gets a string here.
 */
private fun HomeDeepScanMessage.stringResource(): Int = when (this) {
    HomeDeepScanMessage.PURCHASE_CANCELLED -> R.string.deep_scan_purchase_cancelled
    HomeDeepScanMessage.PURCHASE_UNAVAILABLE -> R.string.deep_scan_purchase_unavailable
    HomeDeepScanMessage.PURCHASE_FAILED -> R.string.deep_scan_purchase_failed
    HomeDeepScanMessage.RECONCILING_ALREADY_OWNED -> R.string.deep_scan_purchase_reconciling
    HomeDeepScanMessage.NEEDS_ENTRIES -> R.string.deep_scan_start_needs_entries
    HomeDeepScanMessage.NO_ENTITLEMENT -> R.string.deep_scan_start_no_entitlement
    HomeDeepScanMessage.START_FAILED -> R.string.deep_scan_start_failed
    HomeDeepScanMessage.RETRY_FAILED -> R.string.deep_scan_retry_failed
}

/**
 * Returns null for Loading and Error, and for Content without a pending dialog.
 */
private fun HomeUiState.deepScanDialogOrNull(): DeepScanDialog? = (this as? HomeUiState.Content)?.deepScanDialog

/**
 * Precondition: index must be within recentEntries, or the list lookup throws; callers pass 0 only
 * for a non-empty list and index + 1 only for positions after the first.
 */
@Composable
private fun HomeRecentEntry(
    state: HomeUiState.Content,
    index: Int,
    onEntrySelected: (String) -> Unit,
) {
    val entry = state.recentEntries[index]
    // The analyzed flag is true when the entry's id is in the state's analyzed-ID set, and it
    // changes how the card is presented.
    val presentation =
        entryCardPresentation(
            entry = entry,
            analyzed = state.geminiAnalyzedEntryIds.contains(entry.id),
        )
    val timestamp = formatEntryTimestamp(LocalContext.current, entry)
    // Keyed by the entry and the callback, so recomposition reuses the same click lambda until one
    // of them changes.
    val onClick = remember(entry, onEntrySelected) { { onEntrySelected(entry.id) } }
    EntryCard(
        entry = entry,
        presentation = presentation,
        timestamp = timestamp,
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {}
            .clickable(role = Role.Button, onClick = onClick),
    )
}

/**
 * Composable wrapper that resolves the period's resource id to the current locale's greeting text.
 */
@Composable
fun greetingForPeriod(period: GreetingPeriod): String = stringResource(greetingResource(period))

/**
 * Not composable, so the resource id can be chosen outside composition; the when covers all three
 * periods without an else, so a new period fails to compile until it is mapped here.
 */
fun greetingResource(period: GreetingPeriod): Int =
    when (period) {
        GreetingPeriod.Morning -> R.string.home_greeting_morning
        GreetingPeriod.Afternoon -> R.string.home_greeting_afternoon
        GreetingPeriod.Evening -> R.string.home_greeting_evening
    }
