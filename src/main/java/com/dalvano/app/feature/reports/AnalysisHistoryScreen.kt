/*
 * Shows the history of analysis reports as a header above a content area that switches between
 * loading, error, empty and list views according to AnalysisHistoryUiState. Each report row is
 * drawn as a card, and its buttons pass the report id back through AnalysisHistoryActions. Retry
 * and cancel are offered only when actions.allowChanges is true. Cancelling is a two-step flow: a
 * card button calls onCancelRequest, and a confirmation dialog appears while the Content state
 * carries a non-null cancelConfirmation. The composables keep no state of their own, so all they
 * show comes from the state and actions passed in.
 */
package com.dalvano.app.feature.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.dalvano.app.R
import com.dalvano.app.core.analysis.deepscan.ReportStatus
import com.dalvano.app.core.designsystem.component.SecondaryButton
import com.dalvano.app.core.designsystem.component.SyncPointCard
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointAccent
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles
import com.dalvano.app.core.designsystem.theme.screenPaddingFor
import com.dalvano.app.core.designsystem.theme.windowWidthClass
import com.dalvano.app.core.ui.ChildScreenHeader
import com.dalvano.app.core.ui.EmptyState
import com.dalvano.app.core.ui.ErrorState
import com.dalvano.app.core.ui.LoadingState
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Stateless entry point. It renders whatever state it is given and forwards every user action to
 * the callbacks in actions, so loading, retrying and cancelling happen wherever those callbacks
 * lead.
 */
@Composable
fun AnalysisHistoryScreen(
    state: AnalysisHistoryUiState,
    actions: AnalysisHistoryActions,
    modifier: Modifier = Modifier,
) {
    // Read once here so that the padding, width cap and spacing below all use the same dimension
    // set.
    val dimensions = LocalSyncPointDimensions.current

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ChildScreenHeader(
            title = stringResource(id = R.string.analysis_history_title),
            onBack = actions.onBack,
            subtitle = stringResource(id = R.string.analysis_history_subtitle),
        )

        // weight(1f) gives this box the height left under the header, and BoxWithConstraints
        // exposes maxWidth so the padding can follow the space actually available to the content.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            // The width class comes from this box's maxWidth rather than the full window, so
            // horizontal padding grows or shrinks with the width left for content.
            val screenPadding = screenPaddingFor(
                dimensions = dimensions,
                widthClass = windowWidthClass(dimensions, maxWidth),
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = screenPadding),
                contentAlignment = Alignment.TopCenter,
            ) {
                // Caps the content at homeTimelineMaxWidth and centres it on wide windows, and the
                // test tag lets UI tests find the content area whichever state is showing.
                Box(
                    modifier = Modifier
                        .widthIn(max = dimensions.homeTimelineMaxWidth)
                        .fillMaxSize()
                        .testTag("analysis_history_content"),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    when (state) {
                        AnalysisHistoryUiState.Loading -> LoadingState(
                            message = stringResource(id = R.string.analysis_history_loading),
                            modifier = Modifier.padding(vertical = dimensions.compactScreenPadding),
                        )

                        AnalysisHistoryUiState.Error -> ErrorState(
                            icon = ImageVector.vectorResource(id = R.drawable.ic_warning),
                            title = stringResource(id = R.string.analysis_history_error_title),
                            body = stringResource(id = R.string.analysis_history_error_body),
                            actionLabel = stringResource(id = R.string.retry),
                            onAction = actions.onRetryLoad,
                            modifier = Modifier.padding(vertical = dimensions.compactScreenPadding),
                        )

                        is AnalysisHistoryUiState.Content -> {
                            // A Content state with no reports shows the empty view instead of the
                            // list. The message item below belongs to the list, so a message
                            // appears only while at least one report exists.
                            if (state.reports.isEmpty()) {
                                EmptyState(
                                    icon = ImageVector.vectorResource(id = R.drawable.ic_insights),
                                    title = stringResource(id = R.string.analysis_history_empty_title),
                                    body = stringResource(id = R.string.analysis_history_empty_body),
                                    modifier = Modifier.padding(vertical = dimensions.compactScreenPadding),
                                )
                            } else {
                                LazyColumn(
                                    modifier = Modifier.fillMaxSize(),
                                    contentPadding = PaddingValues(vertical = dimensions.compactScreenPadding),
                                    verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
                                ) {
                                    // Keying by report id lets Compose keep each card's identity
                                    // when rows change or reorder. LazyColumn requires unique
                                    // keys, so two rows with the same id would fail at runtime.
                                    items(state.reports, key = AnalysisHistoryReportRow::id) { report ->
                                        AnalysisHistoryReportCard(
                                            report = report,
                                            actions = actions,
                                        )
                                    }
                                    // The message is added as the last list item with a fixed key,
                                    // so it scrolls with the cards. The polite live region lets
                                    // screen readers announce it once it appears, without
                                    // interrupting other speech.
                                    state.message?.let { message ->
                                        item(key = "history-message") {
                                            Text(
                                                text = stringResource(id = message.stringResource()),
                                                modifier = Modifier.semantics {
                                                    liveRegion = LiveRegionMode.Polite
                                                },
                                                color = SyncPointColors.error,
                                                style = SyncPointTextStyles.supportingBody,
                                            )
                                        }
                                    }
                                }
                            }
                            // The dialog is shown only in the Content state, and only when changes
                            // are allowed. If allowChanges turns false while a confirmation is
                            // pending, the dialog goes away even though cancelConfirmation is
                            // still set.
                            if (state.cancelConfirmation != null && actions.allowChanges) {
                                CancelReportDialog(
                                    onConfirm = actions.onCancelConfirm,
                                    onDismiss = actions.onCancelDismiss,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds one report card. The accent and status colour come from the status mappings at the end of
 * the file, and every button sends report.id to the matching callback in actions.
 */
@Composable
private fun AnalysisHistoryReportCard(
    report: AnalysisHistoryReportRow,
    actions: AnalysisHistoryActions,
) {
    val dimensions = LocalSyncPointDimensions.current
    SyncPointCard(
        modifier = Modifier.fillMaxWidth(),
        accent = report.status.accent(),
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
        ) {
            Text(
                text = stringResource(id = R.string.deep_scan_product_name),
                color = SyncPointColors.textPrimary,
                style = SyncPointTextStyles.cardTitle,
            )
            Text(
                text = stringResource(id = report.status.stringResource()),
                color = report.status.color(),
                style = SyncPointTextStyles.label,
            )
            Text(
                text = stringResource(
                    id = R.string.analysis_history_created,
                    report.createdAt.localizedDate(),
                ),
                color = SyncPointColors.textMuted,
                style = SyncPointTextStyles.caption,
            )
            // A null summary leaves the line out entirely rather than drawing an empty text row.
            report.summary?.let { summary ->
                Text(
                    text = summary,
                    color = SyncPointColors.textSecondary,
                    style = SyncPointTextStyles.supportingBody,
                )
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
            ) {
                // Every status gets this button and it always calls onOpenReport. Only the label
                // changes: COMPLETE reads as opening the report, and any other status reads as
                // viewing details.
                SecondaryButton(
                    label = stringResource(
                        id = if (report.status == ReportStatus.COMPLETE) {
                            R.string.analysis_history_open_report
                        } else {
                            R.string.analysis_history_view_details
                        },
                    ),
                    onClick = { actions.onOpenReport(report.id) },
                    fullWidth = true,
                )
                // Retry is offered only for FAILED_RETRYABLE reports, and only when changes are
                // allowed.
                if (actions.allowChanges && report.status == ReportStatus.FAILED_RETRYABLE) {
                    SecondaryButton(
                        label = stringResource(id = R.string.deep_scan_retry),
                        onClick = { actions.onRetry(report.id) },
                        fullWidth = true,
                    )
                }
                // Cancel is offered for QUEUED and FAILED_RETRYABLE reports, so RUNNING, COMPLETE
                // and CANCELLED cards never show it. Pressing it calls onCancelRequest rather than
                // cancelling directly, and the screen's dialog then follows
                // state.cancelConfirmation.
                if (
                    actions.allowChanges &&
                    (report.status == ReportStatus.QUEUED || report.status == ReportStatus.FAILED_RETRYABLE)
                ) {
                    SecondaryButton(
                        label = stringResource(id = R.string.analysis_report_cancel),
                        onClick = { actions.onCancelRequest(report.id) },
                        fullWidth = true,
                    )
                }
            }
        }
    }
}

/**
 * Confirmation dialog for cancelling. A tap outside or a back press calls onDismiss, the same as
 * the dismiss button, so either way the request is dropped without cancelling.
 */
@Composable
fun CancelReportDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // The confirm button reuses the card's cancel label, so both steps of the flow
                // show the same wording.
                Text(text = stringResource(id = R.string.analysis_report_cancel))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = stringResource(id = R.string.analysis_report_cancel_dismiss))
            }
        },
        title = {
            Text(text = stringResource(id = R.string.analysis_report_cancel_title))
        },
        text = {
            Text(text = stringResource(id = R.string.analysis_report_cancel_body))
        },
        containerColor = SyncPointColors.surfaceRaised,
        titleContentColor = SyncPointColors.textPrimary,
        textContentColor = SyncPointColors.textSecondary,
    )
}

/**
 * Written as an exhaustive when with no else branch, so adding a ReportStatus value breaks
 * compilation until it has a label here and in the two mappings below.
 */
private fun ReportStatus.stringResource(): Int = when (this) {
    ReportStatus.QUEUED -> R.string.analysis_report_status_queued
    ReportStatus.RUNNING -> R.string.analysis_report_status_running
    ReportStatus.FAILED_RETRYABLE -> R.string.analysis_report_status_retryable
    ReportStatus.COMPLETE -> R.string.analysis_report_status_complete
    ReportStatus.CANCELLED -> R.string.analysis_report_status_cancelled
}

/**
 * Picks the card's accent per status. For example, a FAILED_RETRYABLE report gets the Amber accent
 * and also the amber label colour from the next mapping.
 */
private fun ReportStatus.accent(): SyncPointAccent = when (this) {
    ReportStatus.QUEUED -> SyncPointAccent.Blue
    ReportStatus.RUNNING -> SyncPointAccent.Violet
    ReportStatus.FAILED_RETRYABLE -> SyncPointAccent.Amber
    ReportStatus.COMPLETE -> SyncPointAccent.Teal
    ReportStatus.CANCELLED -> SyncPointAccent.Rose
}

/**
 * Colour of the status label. CANCELLED uses the muted text colour instead of a functional colour,
 * setting it apart from the active and finished statuses.
 */
private fun ReportStatus.color(): Color = when (this) {
    ReportStatus.QUEUED -> SyncPointColors.functionalBlue
    ReportStatus.RUNNING -> SyncPointColors.primaryLight
    ReportStatus.FAILED_RETRYABLE -> SyncPointColors.functionalAmber
    ReportStatus.COMPLETE -> SyncPointColors.functionalTeal
    ReportStatus.CANCELLED -> SyncPointColors.textMuted
}

/**
 * Converts the failure message in Content into the text shown at the end of the list. Both cases
 * describe an action that failed: one for retry and one for cancel.
 */
private fun AnalysisHistoryMessage.stringResource(): Int = when (this) {
    AnalysisHistoryMessage.RETRY_FAILED -> R.string.analysis_report_retry_failed
    AnalysisHistoryMessage.CANCEL_FAILED -> R.string.analysis_report_cancel_failed
}

/**
 * Formats only the date part, in MEDIUM style, using the device's default locale and time zone
 * when called. An instant late in the UTC day therefore shows the next calendar day on a device in
 * a zone ahead of UTC.
 */
private fun Instant.localizedDate(): String =
    DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        .withLocale(Locale.getDefault())
        .withZone(ZoneId.systemDefault())
        .format(this)
