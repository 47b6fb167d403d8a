/*
 * Builds the More screen in Compose: a centered, scrollable column with a profile row, a
 * navigation menu card, a data card for export and import, and an about card with the installed
 * version. MoreScreen passes every action out through callbacks and reads transfer state from
 * MoreUiState. moreStatusText turns that state into one status line, checking progress first, then
 * the result, then the error. While the state holds a pending confirmation,
 * ImportConfirmationDialog sits over the screen and forwards just one user choice. MoreMenuRow
 * draws each entry and handles its disabled look.
 */
package com.dalvano.app.feature.more

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.graphics.vector.ImageVector
import com.dalvano.app.R
import com.dalvano.app.core.designsystem.component.SyncPointCard
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointAccent
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles
import com.dalvano.app.core.designsystem.theme.colors
import com.dalvano.app.core.ui.BrandHeader
import com.dalvano.app.core.ui.SectionHeader

/**
 * Every navigation and transfer callback except onProfile and onStats defaults to a no-op, and
 * state defaults to a fresh MoreUiState, so a bare call draws the idle screen.
 */
@Composable
internal fun MoreScreen(
    displayName: String?,
    onProfile: () -> Unit,
    onStats: () -> Unit,
    onMyEntries: () -> Unit = {},
    onPatterns: () -> Unit = {},
    onPurchasesReports: () -> Unit = {},
    onSettings: () -> Unit = {},
    onHelp: () -> Unit = {},
    modifier: Modifier = Modifier,
    state: MoreUiState = MoreUiState(),
    onExportEntries: () -> Unit = {},
    onImportEntries: () -> Unit = {},
    onConfirmImport: () -> Unit = {},
    onCancelImport: () -> Unit = {},
    paidAnalysisEnabled: Boolean = true,
    hasSavedReports: Boolean = false,
) {
    val context = LocalContext.current
    // The version lookup is remembered per context, so it does not run on every recomposition; a
    // null versionName falls back to the unknown-version string.
    val appVersion = remember(context) { context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: context.getString(R.string.about_syncpoint_version_unknown) }
    val layoutMetrics = LocalSyncPointDimensions.current
    // Recomputed on each recomposition, so the status line follows every change to state.
    val statusText = moreStatusText(state)
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // The expanded check must come first, because any width that passes it also passes the
        // compact check. For example, a width at or above expandedBreakpoint gets
        // expandedScreenPadding, a width between the two breakpoints gets mediumScreenPadding, and
        // anything narrower gets compactScreenPadding.
        val horizontalPadding = when {
            maxWidth >= layoutMetrics.expandedBreakpoint -> layoutMetrics.expandedScreenPadding
            maxWidth >= layoutMetrics.compactBreakpoint -> layoutMetrics.mediumScreenPadding
            else -> layoutMetrics.compactScreenPadding
        }
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            // The width is capped at homeTimelineMaxWidth and centered by the parent Box's
            // TopCenter alignment. verticalScroll comes before padding, so the padding scrolls
            // with the content instead of staying fixed around it.
            Column(modifier = Modifier.widthIn(max = layoutMetrics.homeTimelineMaxWidth).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = horizontalPadding, vertical = layoutMetrics.spacing.xxl), verticalArrangement = Arrangement.spacedBy(layoutMetrics.spacing.xxl)) {
                BrandHeader()
                Text(stringResource(R.string.navigation_more), Modifier.semantics { heading() }, color = SyncPointColors.textPrimary, style = SyncPointTextStyles.screenTitle)
                // The whole profile row opens the profile through onProfile, the same callback as
                // the first menu entry; a null displayName shows the unnamed-profile text.
                Row(Modifier.fillMaxWidth().clickable(onClick = onProfile), horizontalArrangement = Arrangement.spacedBy(layoutMetrics.spacing.md), verticalAlignment = Alignment.CenterVertically) {
                    Image(painter = painterResource(R.drawable.syncpoint_cosmic_swirl), contentDescription = null, modifier = Modifier.size(layoutMetrics.emptyStateIconSize), contentScale = ContentScale.Fit)
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(layoutMetrics.spacing.xs)) {
                        Text(text = displayName ?: stringResource(R.string.profile_unnamed), color = SyncPointColors.textPrimary, style = SyncPointTextStyles.sectionTitle)
                        Text(stringResource(R.string.profile_edit_prompt), color = SyncPointColors.textSecondary, style = SyncPointTextStyles.caption)
                    }
                    Icon(imageVector = ImageVector.vectorResource(R.drawable.ic_chevron_right), contentDescription = null, tint = SyncPointColors.textMuted)
                }
                SyncPointCard(Modifier.fillMaxWidth()) {
                    MoreMenuRow(R.drawable.ic_person, stringResource(R.string.profile_title), onClick = onProfile, accent = SyncPointAccent.Teal)
                    HorizontalDivider(color = SyncPointColors.divider)
                    MoreMenuRow(R.drawable.ic_stats, stringResource(R.string.navigation_stats), onClick = onStats, accent = SyncPointAccent.Blue)
                    HorizontalDivider(color = SyncPointColors.divider)
                    MoreMenuRow(R.drawable.ic_list, stringResource(R.string.more_my_entries), onClick = onMyEntries, accent = SyncPointAccent.Violet)
                    HorizontalDivider(color = SyncPointColors.divider)
                    MoreMenuRow(R.drawable.ic_insights, stringResource(R.string.more_patterns), onClick = onPatterns, accent = SyncPointAccent.Rose)
                    HorizontalDivider(color = SyncPointColors.divider)
                    // The purchases entry appears if paid analysis is on or saved reports exist.
                    // Its title is the purchases title when paid analysis is on and the analysis
                    // history title otherwise, with onPurchasesReports used in both cases. The
                    // divider sits inside the if, so a hidden entry leaves no double divider.
                    if (paidAnalysisEnabled || hasSavedReports) {
                        MoreMenuRow(
                            R.drawable.ic_check,
                            stringResource(if (paidAnalysisEnabled) R.string.purchases_reports_title else R.string.analysis_history_title),
                            onClick = onPurchasesReports,
                            accent = SyncPointAccent.Teal,
                        )
                        HorizontalDivider(color = SyncPointColors.divider)
                    }
                    // The search entry has no onClick and is disabled, so MoreMenuRow draws it
                    // dimmed with the coming-soon caption and attaches no click handler.
                    MoreMenuRow(R.drawable.ic_search, stringResource(R.string.more_search), enabled = false, accent = SyncPointAccent.Blue)
                    HorizontalDivider(color = SyncPointColors.divider)
                    MoreMenuRow(R.drawable.ic_settings, stringResource(R.string.more_settings), onClick = onSettings, accent = SyncPointAccent.Violet)
                    HorizontalDivider(color = SyncPointColors.divider)
                    MoreMenuRow(R.drawable.ic_help, stringResource(R.string.more_help), onClick = onHelp, accent = SyncPointAccent.Amber)
                }
                SyncPointCard(Modifier.fillMaxWidth(), accent = SyncPointAccent.Teal) {
                    SectionHeader(stringResource(R.string.more_your_data), Modifier.padding(bottom = layoutMetrics.spacing.sm))
                    // Export and import are both disabled while a transfer is busy or a
                    // confirmation is pending, so a second transfer cannot start under a running
                    // one or behind the dialog.
                    MoreMenuRow(R.drawable.ic_file_download, stringResource(R.string.more_export_entries), onClick = onExportEntries, enabled = !state.isBusy && state.confirmation == null, accent = SyncPointAccent.Blue)
                    HorizontalDivider(color = SyncPointColors.divider)
                    MoreMenuRow(R.drawable.ic_file_upload, stringResource(R.string.more_import_entries), onClick = onImportEntries, enabled = !state.isBusy && state.confirmation == null, accent = SyncPointAccent.Teal)
                    // The divider and the status line are added only when moreStatusText returns
                    // text, so an idle state leaves the card with just its two entries.
                    statusText?.let { text ->
                        HorizontalDivider(color = SyncPointColors.divider)
                        // The text uses the error color only when state.error is set. The polite
                        // live region makes screen readers announce each new status without
                        // cutting off current speech.
                        Text(text, Modifier.fillMaxWidth().padding(top = layoutMetrics.spacing.md).semantics { liveRegion = LiveRegionMode.Polite }, color = if (state.error == null) SyncPointColors.textSecondary else SyncPointColors.error, style = SyncPointTextStyles.supportingBody)
                    }
                }
                SyncPointCard(Modifier.fillMaxWidth(), accent = SyncPointAccent.Blue) {
                    Column(verticalArrangement = Arrangement.spacedBy(layoutMetrics.spacing.md)) {
                        Icon(imageVector = ImageVector.vectorResource(R.drawable.ic_info), contentDescription = null, tint = SyncPointColors.functionalBlue)
                        SectionHeader(stringResource(R.string.about_syncpoint_title))
                        Text(stringResource(R.string.about_syncpoint_body), color = SyncPointColors.textSecondary, style = SyncPointTextStyles.body)
                        Text(stringResource(R.string.about_syncpoint_version, appVersion), color = SyncPointColors.textMuted, style = SyncPointTextStyles.label)
                    }
                }
            }
        }
    }
    // The dialog sits outside BoxWithConstraints and stays up as long as state.confirmation is
    // non-null; it closes only when the caller clears the confirmation.
    state.confirmation?.let { confirmation ->
        ImportConfirmationDialog(confirmation, onConfirm = onConfirmImport, onCancel = onCancelImport)
    }
}

/**
 * The when returns the first branch that matches. For example, a state with both progress and an
 * error shows the progress text, and a state with none of the three returns null, which hides the
 * status line.
 */
@Composable
private fun moreStatusText(state: MoreUiState): String? = when {
    state.progress != null -> when (state.progress) {
        MoreTransferProgress.Exporting -> stringResource(R.string.more_exporting_entries)
        MoreTransferProgress.CheckingImport -> stringResource(R.string.more_checking_import)
        MoreTransferProgress.Importing -> stringResource(R.string.more_importing_entries)
    }
    // Exported shows its count, Imported shows both the imported and skipped counts, and
    // NothingNew shows only the skipped count.
    state.result != null -> when (val result = checkNotNull(state.result)) {
        is MoreTransferResult.Exported -> stringResource(R.string.more_exported_entries, result.count)
        is MoreTransferResult.Imported -> stringResource(R.string.more_imported_entries, result.imported, result.skipped)
        is MoreTransferResult.NothingNew -> stringResource(R.string.more_no_new_entries, result.skipped)
    }
    // Each transfer error maps to its own message, so the user can tell read, write, format, limit
    // and storage failures apart.
    state.error != null -> when (state.error) {
        MoreTransferError.ReadDocument -> stringResource(R.string.more_archive_read_error)
        MoreTransferError.WriteDocument -> stringResource(R.string.more_archive_write_error)
        MoreTransferError.InvalidArchive -> stringResource(R.string.more_archive_invalid_error)
        MoreTransferError.UnsupportedArchive -> stringResource(R.string.more_archive_unsupported_error)
        MoreTransferError.EntryLimitExceeded -> stringResource(R.string.more_archive_entry_limit_error)
        MoreTransferError.ArchiveSizeLimitExceeded -> stringResource(R.string.more_archive_size_limit_error)
        MoreTransferError.Storage -> stringResource(R.string.more_archive_storage_error)
    }
    else -> null
}

@Composable
private fun ImportConfirmationDialog(
    confirmation: ImportConfirmation,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // Keyed on confirmation, so a new confirmation object starts with a fresh flag, while
    // recompositions for the same object keep it.
    val actionTaken = remember(confirmation) { mutableStateOf(false) }
    // Only the first confirm, cancel or dismiss is handled.
    fun runOnce(action: () -> Unit) {
        // Later taps or dismissals return here, so onConfirm and onCancel together fire once per
        // confirmation.
        if (actionTaken.value) return
        // The flag is set before the action runs, so a call that comes in while the action is
        // still running is also ignored. Because it is Compose state, the change also recomposes
        // the buttons as disabled.
        actionTaken.value = true
        action()
    }
    // A dismiss request, such as a back press or a tap outside the dialog, goes through runOnce as
    // a cancel, so it cannot fire after a confirm.
    AlertDialog(
        onDismissRequest = { runOnce(onCancel) },
        confirmButton = {
            TextButton(onClick = { runOnce(onConfirm) }, enabled = !actionTaken.value) {
                Text(stringResource(R.string.more_import_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = { runOnce(onCancel) }, enabled = !actionTaken.value) {
                Text(stringResource(R.string.cancel))
            }
        },
        title = { Text(stringResource(R.string.more_import_confirmation_title)) },
        text = {
            Text(
                stringResource(R.string.more_import_confirmation_body, confirmation.newCount, confirmation.skippedCount),
                style = SyncPointTextStyles.body,
            )
        },
    )
}

/**
 * A clickable row needs both enabled set to true and a non-null onClick. A disabled row with no
 * onClick is the placeholder form, which shows a coming-soon caption in place of a chevron.
 */
@Composable
private fun MoreMenuRow(
    icon: Int,
    title: String,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
    accent: SyncPointAccent = SyncPointAccent.Violet,
) {
    val layoutMetrics = LocalSyncPointDimensions.current
    // Enabled rows tint the icon with the accent's content color, and disabled rows use the shared
    // disabled color.
    val iconColor = if (enabled) colors(accent).content else SyncPointColors.disabledContent
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (enabled && onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .alpha(if (enabled) 1f else 0.58f)
            .semantics(mergeDescendants = true) { if (!enabled) disabled() }
            .padding(vertical = layoutMetrics.spacing.md),
        horizontalArrangement = Arrangement.spacedBy(layoutMetrics.spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(ImageVector.vectorResource(icon), contentDescription = null, modifier = Modifier.size(layoutMetrics.functionalIconSize), tint = iconColor)
        Text(title, Modifier.weight(1f), color = SyncPointColors.textPrimary, style = SyncPointTextStyles.body)
        // The chevron marks any row with a callback, even a disabled one such as export while
        // busy, where it takes the disabled tint. An enabled row without a callback shows no
        // trailing item.
        if (onClick != null) {
            Icon(ImageVector.vectorResource(R.drawable.ic_chevron_right), contentDescription = null, tint = if (enabled) SyncPointColors.textMuted else SyncPointColors.disabledContent)
        } else if (!enabled) {
            Text(stringResource(R.string.more_coming_soon), color = SyncPointColors.textMuted, style = SyncPointTextStyles.caption)
        }
    }
}
