/*
 * Renders a deep scan report screen in Compose from a read-only UI state, and sends every user
 * intent back out through the callbacks on the actions object. The top-level screen picks one of
 * four things to show: a loading view, an error view, a not-found card or the report body. The
 * report body then switches on the report status. A completed report is split into cards, one for
 * each group of findings, plus metrics, expectedness, supporting entries, alternatives and
 * limitations. Private extension functions at the end map enum values to string resource ids and
 * format numbers and instants with the device's default locale and time zone.
 */
package com.dalvano.app.feature.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

import com.dalvano.app.R
import com.dalvano.app.core.analysis.deepscan.DeepScanFailure
import com.dalvano.app.core.analysis.deepscan.DeepScanFinding
import com.dalvano.app.core.analysis.deepscan.DeepScanFindingKind
import com.dalvano.app.core.analysis.deepscan.DeepScanReportContent
import com.dalvano.app.core.analysis.deepscan.ReportStatus
import com.dalvano.app.core.analysis.semantic.Expectedness
import com.dalvano.app.core.designsystem.component.PrimaryGradientButton
import com.dalvano.app.core.designsystem.component.SecondaryButton
import com.dalvano.app.core.designsystem.component.SyncPointCard
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointAccent
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles
import com.dalvano.app.core.designsystem.theme.screenPaddingFor
import com.dalvano.app.core.designsystem.theme.windowWidthClass
import com.dalvano.app.core.ui.ChildScreenHeader
import com.dalvano.app.core.ui.ErrorState
import com.dalvano.app.core.ui.LoadingState
import com.dalvano.app.core.ui.SectionHeader

import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Keeps the header fixed and puts everything else in a scrollable area below it. The cancel
 * confirmation dialog is emitted after the layout and is driven only by state flags.
 */
@Composable
fun DeepScanReportScreen(
    state: DeepScanReportUiState,
    actions: DeepScanReportActions,
    modifier: Modifier = Modifier,
) {
    val dimensions = LocalSyncPointDimensions.current
    Column(modifier = modifier.fillMaxSize()) {
        ChildScreenHeader(
            title = stringResource(R.string.deep_scan_report_title),
            onBack = actions.onBack,
            subtitle = stringResource(R.string.deep_scan_report_subtitle),
        )
        // weight(1f) gives this box the height left under the header, so the nested verticalScroll
        // gets a bounded height. BoxWithConstraints exposes maxWidth, which is turned into a width
        // class and then a horizontal padding.
        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
            val widthClass = windowWidthClass(dimensions, maxWidth)
            val horizontalPadding = screenPaddingFor(dimensions, widthClass)
            Box(
                modifier = Modifier.fillMaxSize().padding(horizontal = horizontalPadding),
                contentAlignment = Alignment.TopCenter,
            ) {
                // widthIn caps the column on wide windows and the parent's TopCenter alignment
                // centres it. verticalScroll comes before the vertical padding, so the padding
                // scrolls along with the content instead of staying fixed. The test tag lets UI
                // tests find the scroll container.
                Column(
                    modifier = Modifier.widthIn(max = dimensions.homeTimelineMaxWidth)
                        .fillMaxWidth().verticalScroll(rememberScrollState())
                        .padding(vertical = dimensions.compactScreenPadding)
                        .testTag("deep_scan_report_content"),
                    verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
                ) {
                    // The branches are checked in order, so loading wins over an error and an
                    // error wins over not-found. If none of the flags is set and report is null,
                    // the column stays empty.
                    when {
                        state.isLoading -> LoadingState(stringResource(R.string.deep_scan_report_loading))
                        state.hasError -> ErrorState(
                            icon = ImageVector.vectorResource(R.drawable.ic_warning),
                            title = stringResource(R.string.deep_scan_report_error_title),
                            body = stringResource(R.string.deep_scan_report_error_body),
                            actionLabel = stringResource(R.string.retry),
                            onAction = actions.onReload,
                        )
                        state.isNotFound -> ReportFinalState(
                            title = stringResource(R.string.deep_scan_report_not_found_title),
                            body = stringResource(R.string.deep_scan_report_not_found_body),
                            accent = SyncPointAccent.Rose,
                        )
                        else -> state.report?.let { ReportBody(it, state, actions) }
                    }
                }
            }
        }
    }
    // Both conditions must hold, so a pending confirmation flag is ignored while allowChanges is
    // false. The dialog's confirm and dismiss go straight to the action callbacks.
    if (state.showCancelConfirmation && actions.allowChanges) {
        CancelReportDialog(actions.onCancelConfirm, actions.onCancelDismiss)
    }
}

/**
 * Emits its children into the caller's scrolling Column, one after another. The metadata card
 * always comes first, then content for the current status, then any pending message.
 */
@Composable
private fun ReportBody(
    report: DeepScanReportPresentation,
    state: DeepScanReportUiState,
    actions: DeepScanReportActions,
) {
    ReportMetadata(report)
    // Unfinished reports are not shown while changes are not allowed.
    if (!actions.allowChanges && report.status != ReportStatus.COMPLETE && report.status != ReportStatus.CANCELLED) {
        Text(stringResource(R.string.paid_analysis_deferred))
        return
    }
    // The when is exhaustive over ReportStatus, so adding a status value forces a new branch here
    // and in localizedLabel.
    when (report.status) {
        ReportStatus.QUEUED -> {
            ReportProgress(
                title = stringResource(R.string.deep_scan_report_queued_title),
                body = stringResource(R.string.deep_scan_report_queued_body),
            )
            // Cancel is offered for QUEUED and FAILED_RETRYABLE but not for RUNNING. The button
            // only calls onCancelRequest; the dialog itself appears at screen level once
            // state.showCancelConfirmation is set.
            SecondaryButton(
                label = stringResource(R.string.analysis_report_cancel),
                onClick = actions.onCancelRequest,
                fullWidth = true,
            )
        }
        ReportStatus.RUNNING -> {
            // attemptCount is passed as a format argument, so the running body can tell the user
            // which attempt is under way.
            ReportProgress(
                title = stringResource(R.string.deep_scan_report_running_title),
                body = stringResource(R.string.deep_scan_report_running_body, report.attemptCount),
            )
        }
        ReportStatus.FAILED_RETRYABLE -> RetryableReport(report.failure, actions)
        ReportStatus.CANCELLED -> ReportFinalState(
            title = stringResource(R.string.deep_scan_report_cancelled_title),
            body = stringResource(R.string.deep_scan_report_cancelled_body),
            accent = SyncPointAccent.Rose,
        )
        // checkNotNull throws IllegalStateException when a COMPLETE report has null content, so a
        // completed report must always carry its content.
        ReportStatus.COMPLETE -> CompletedReport(
            content = checkNotNull(report.content),
            supportingEntries = report.supportingEntries,
            isSupportingEntryAvailabilityUnknown = report.isSupportingEntryAvailabilityUnknown,
            onOpenSupportingEntry = actions.onOpenSupportingEntry,
        )
    }
    // The polite live region makes screen readers announce the message when it appears, without
    // interrupting speech already in progress. It is drawn in the error colour.
    state.message?.let { message ->
        Text(
            text = stringResource(message.stringResource()),
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            color = SyncPointColors.error,
            style = SyncPointTextStyles.supportingBody,
        )
    }
}

/**
 * Summarises the analysed date range, the number of input entries, which model produced the report
 * and the current status, all in one blue card.
 */
@Composable
private fun ReportMetadata(report: DeepScanReportPresentation) {
    val dimensions = LocalSyncPointDimensions.current
    SyncPointCard(modifier = Modifier.fillMaxWidth(), accent = SyncPointAccent.Blue) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
            SectionHeader(stringResource(R.string.deep_scan_report_details))
            // Both ends of the range go through localizedDate, so they appear as medium-style
            // dates in the device's zone.
            Text(
                text = stringResource(
                    R.string.deep_scan_report_range,
                    report.analysisStart.localizedDate(),
                    report.analysisEnd.localizedDate(),
                ),
                color = SyncPointColors.textPrimary,
                style = SyncPointTextStyles.body,
            )
            Text(
                text = stringResource(R.string.deep_scan_report_entries_analyzed, report.inputEntryCount),
                color = SyncPointColors.textSecondary,
                style = SyncPointTextStyles.supportingBody,
            )
            Text(
                text = stringResource(
                    when (report.modelStatus) {
                        ReportModelStatus.PENDING -> R.string.deep_scan_report_model_pending
                        ReportModelStatus.LOCAL_ONLY -> R.string.deep_scan_report_model_local
                        ReportModelStatus.GEMINI_ASSISTED -> R.string.deep_scan_report_model_assisted
                        ReportModelStatus.NOT_APPLICABLE -> R.string.deep_scan_report_model_not_applicable
                    },
                ),
                color = SyncPointColors.textSecondary,
                style = SyncPointTextStyles.supportingBody,
            )
            // The status label is resolved first and then inserted into the outer status template
            // string.
            Text(
                text = stringResource(
                    R.string.deep_scan_report_status,
                    stringResource(report.status.localizedLabel()),
                ),
                color = SyncPointColors.textSecondary,
                style = SyncPointTextStyles.label,
            )
        }
    }
}

/**
 * The card is a polite live region, so when the status moves between queued and running, the new
 * title and body are announced.
 */
@Composable
private fun ReportProgress(title: String, body: String) {
    val dimensions = LocalSyncPointDimensions.current
    SyncPointCard(
        modifier = Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite },
        accent = SyncPointAccent.Violet,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
            Text(
                text = title,
                color = SyncPointColors.textPrimary,
                style = SyncPointTextStyles.sectionTitle,
            )
            Text(
                text = body,
                color = SyncPointColors.textSecondary,
                style = SyncPointTextStyles.body,
            )
        }
    }
}

/**
 * Shows the failure reason together with retry and cancel buttons. A null failure still yields
 * readable text, because the mapping sends null to the generic message.
 */
@Composable
private fun RetryableReport(
    failure: DeepScanFailure?,
    actions: DeepScanReportActions,
) {
    val dimensions = LocalSyncPointDimensions.current
    SyncPointCard(modifier = Modifier.fillMaxWidth(), accent = SyncPointAccent.Amber) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md)) {
            Text(
                text = stringResource(R.string.deep_scan_report_retryable_title),
                color = SyncPointColors.textPrimary,
                style = SyncPointTextStyles.sectionTitle,
            )
            Text(
                text = stringResource(failure.stringResource()),
                color = SyncPointColors.textSecondary,
                style = SyncPointTextStyles.body,
            )
            PrimaryGradientButton(
                text = stringResource(R.string.deep_scan_retry),
                onClick = actions.onRetry,
            )
            SecondaryButton(
                label = stringResource(R.string.analysis_report_cancel),
                onClick = actions.onCancelRequest,
                fullWidth = true,
            )
        }
    }
}

/**
 * Used both for a report that could not be found and for a cancelled one; each caller passes the
 * accent it wants.
 */
@Composable
private fun ReportFinalState(
    title: String,
    body: String,
    accent: SyncPointAccent,
) {
    val dimensions = LocalSyncPointDimensions.current
    SyncPointCard(modifier = Modifier.fillMaxWidth(), accent = accent) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
            Text(
                text = title,
                color = SyncPointColors.textPrimary,
                style = SyncPointTextStyles.sectionTitle,
            )
            Text(
                text = body,
                color = SyncPointColors.textSecondary,
                style = SyncPointTextStyles.body,
            )
        }
    }
}

/**
 * Lays the completed report out in a fixed order. First come the title and summary, then the top
 * discovery, then metrics and expectedness. Supporting entries follow, then the five narrative
 * groups by kind, then alternatives and limitations.
 */
@Composable
private fun CompletedReport(
    content: DeepScanReportContent,
    supportingEntries: List<SupportingEntryState>,
    isSupportingEntryAvailabilityUnknown: Boolean,
    onOpenSupportingEntry: (String) -> Unit,
) {
    val dimensions = LocalSyncPointDimensions.current
    SyncPointCard(modifier = Modifier.fillMaxWidth(), accent = SyncPointAccent.Teal) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
            Text(
                text = content.title,
                color = SyncPointColors.textPrimary,
                style = SyncPointTextStyles.sectionTitle,
            )
            Text(
                text = content.summary,
                color = SyncPointColors.textSecondary,
                style = SyncPointTextStyles.body,
            )
        }
    }

    // singleOrNull gives null when no finding or more than one finding has the top candidate id.
    // For example, two findings sharing that id hide the top discovery section completely instead
    // of choosing one.
    val topFinding = content.findings.singleOrNull { it.candidateId == content.topDiscoveryCandidateId }
    if (topFinding != null) {
        // The top finding is not removed from the list, so it also shows up again in its own kind
        // section below.
        FindingNarrativeSection(R.string.deep_scan_section_top_discovery, listOf(topFinding))
    }
    // Metrics and expectedness list every finding of every kind, so both cards are skipped only
    // when there are no findings at all.
    if (content.findings.isNotEmpty()) {
        MetricsSection(content.findings)
        ExpectednessSection(content.findings)
    }
    if (supportingEntries.isNotEmpty()) {
        SupportingEntriesSection(
            entries = supportingEntries,
            isAvailabilityUnknown = isSupportingEntryAvailabilityUnknown,
            onOpen = onOpenSupportingEntry,
        )
    }
    // Each of these groups is filtered by kind, and FindingNarrativeSection drops empty lists, so
    // a group's card appears only when it has matches. A finding whose kind matches none of the
    // five filters gets no narrative entry.
    FindingNarrativeSection(
        R.string.deep_scan_section_repeated_themes,
        content.findings.filter {
            it.kind == DeepScanFindingKind.CROSS_THEME || it.kind == DeepScanFindingKind.ATTENTION_EFFECT
        },
    )
    FindingNarrativeSection(
        R.string.deep_scan_section_unusual_repetitions,
        content.findings.filter { it.kind == DeepScanFindingKind.SPECIFIC_REPETITION },
    )
    FindingNarrativeSection(
        R.string.deep_scan_section_temporal_patterns,
        content.findings.filter { it.kind == DeepScanFindingKind.TEMPORAL_CLUSTER },
    )
    FindingNarrativeSection(
        R.string.deep_scan_section_source_context,
        content.findings.filter {
            it.kind == DeepScanFindingKind.SOURCE_THEME ||
                it.kind == DeepScanFindingKind.PERSON_THEME ||
                it.kind == DeepScanFindingKind.LOCATION_THEME ||
                it.kind == DeepScanFindingKind.REPEATED_CONTEXT_ROUTINE
        },
    )
    FindingNarrativeSection(
        R.string.deep_scan_section_recurring_sequences,
        content.findings.filter { it.kind == DeepScanFindingKind.RECURRING_SEQUENCE },
    )
    // The same isNotBlank test is used for the guard and for the filter inside. This means the
    // card is never emitted empty, and findings whose alternative text is only whitespace are left
    // out.
    if (content.findings.any { it.alternativeExplanation.isNotBlank() }) {
        ReportSection(R.string.deep_scan_section_alternatives) {
            content.findings.filter { it.alternativeExplanation.isNotBlank() }.forEach { LabelledBody(it.title, it.alternativeExplanation) }
        }
    }

    // Overall limitations come first, then each finding's limitations, and distinct keeps the
    // first occurrence of each. For example, overall [A] with findings [B] and [A, C] gives [A, B,
    // C].
    val limitations = (content.overallLimitations + content.findings.flatMap { it.limitations }).distinct()
    if (limitations.isNotEmpty()) {
        ReportSection(R.string.deep_scan_section_limitations) {
            limitations.forEach {
                Text(
                    stringResource(R.string.deep_scan_report_bullet, it),
                    color = SyncPointColors.textSecondary,
                    style = SyncPointTextStyles.body,
                )
            }
        }
    }
}

/**
 * For each finding, this always shows the observed count, the sample size and the supporting entry
 * count, followed by the connection strength. Percentage, expected count, lift, effect size,
 * recurrence span and occurrence range appear only when their values are present.
 */
@Composable
private fun MetricsSection(findings: List<DeepScanFinding>) {
    ReportSection(R.string.deep_scan_section_connection_evidence) {
        for (finding in findings) {
            val metrics = finding.metrics
            LabelledBody(
                finding.title,
                stringResource(
                    R.string.deep_scan_report_observed_metric,
                    metrics.observedCount,
                    metrics.sampleSize,
                    metrics.supportingEntryCount,
                ),
            )
            MetricIfPresent(R.string.deep_scan_report_percentage_metric, metrics.percentage)
            MetricIfPresent(R.string.deep_scan_report_expected_metric, metrics.expectedCount)
            MetricIfPresent(R.string.deep_scan_report_lift_metric, metrics.lift)
            MetricIfPresent(R.string.deep_scan_report_effect_metric, metrics.effectSize)
            Text(
                text = stringResource(
                    R.string.deep_scan_report_connection_strength,
                    metrics.connectionStrength,
                ),
                color = SyncPointColors.textSecondary,
                style = SyncPointTextStyles.supportingBody,
            )
            metrics.recurrenceSpanDays?.let {
                Text(
                    stringResource(R.string.deep_scan_report_recurrence_days, it),
                    color = SyncPointColors.textSecondary,
                    style = SyncPointTextStyles.supportingBody,
                )
            }
            val firstOccurrenceEpochMs = metrics.firstOccurrenceEpochMs
            val lastOccurrenceEpochMs = metrics.lastOccurrenceEpochMs
            // Both timestamps are needed before the occurrence range is shown; if only one is set,
            // no range line is drawn at all.
            if (firstOccurrenceEpochMs != null && lastOccurrenceEpochMs != null) {
                // The epoch milliseconds become Instants so they can be formatted as medium dates
                // with short times in the device's zone.
                Text(
                    stringResource(
                        R.string.deep_scan_report_occurrence_range,
                        Instant.ofEpochMilli(firstOccurrenceEpochMs).localizedDateTime(),
                        Instant.ofEpochMilli(lastOccurrenceEpochMs).localizedDateTime(),
                    ),
                    color = SyncPointColors.textSecondary,
                    style = SyncPointTextStyles.supportingBody,
                )
            }
        }
    }
}

/**
 * label must be a string resource with one format argument. That argument receives the value
 * formatted by localizedNumber, and a null value draws nothing.
 */
@Composable
private fun MetricIfPresent(label: Int, value: Double?) {
    if (value == null) return
    Text(
        stringResource(label, value.localizedNumber()),
        color = SyncPointColors.textSecondary,
        style = SyncPointTextStyles.supportingBody,
    )
}

/**
 * Gives one labelled line per finding, naming how expected its pattern is according to its
 * metrics.
 */
@Composable
private fun ExpectednessSection(findings: List<DeepScanFinding>) {
    ReportSection(R.string.deep_scan_section_expectedness) {
        for (finding in findings) {
            LabelledBody(
                finding.title,
                stringResource(finding.metrics.expectedness.stringResource()),
            )
        }
    }
}

/**
 * Buttons are numbered by their 1-based position in the list, not by entry id. Only Available
 * entries are enabled, and a tap passes that entry's id to onOpen.
 */
@Composable
private fun SupportingEntriesSection(
    entries: List<SupportingEntryState>,
    isAvailabilityUnknown: Boolean,
    onOpen: (String) -> Unit,
) {
    ReportSection(R.string.deep_scan_section_supporting_entries) {
        // When availability could not be checked, an amber warning is shown first and announced
        // through a polite live region.
        if (isAvailabilityUnknown) {
            Text(
                text = stringResource(R.string.deep_scan_supporting_entries_check_failed),
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                color = SyncPointColors.functionalAmber,
                style = SyncPointTextStyles.supportingBody,
            )
        }
        // The label depends on the entry's state but always uses index + 1. For example,
        // [Available, Unavailable, Unknown] yields buttons 1, 2 and 3, and only button 1 can be
        // clicked.
        entries.forEachIndexed { index, entryState ->
            SecondaryButton(
                label = when (entryState) {
                    is SupportingEntryState.Available -> stringResource(R.string.deep_scan_supporting_entry, index + 1)
                    is SupportingEntryState.Unavailable -> stringResource(R.string.deep_scan_supporting_entry_unavailable, index + 1)
                    is SupportingEntryState.Unknown -> stringResource(R.string.deep_scan_supporting_entry_unknown, index + 1)
                },
                enabled = entryState is SupportingEntryState.Available,
                onClick = { onOpen(entryState.entryId) },
                fullWidth = true,
            )
        }
        // The explanation is added once, however many entries are unavailable; the unknown note
        // below follows the same rule.
        if (entries.any { it is SupportingEntryState.Unavailable }) {
            Text(
                stringResource(R.string.deep_scan_supporting_entry_deleted),
                color = SyncPointColors.textMuted,
                style = SyncPointTextStyles.supportingBody,
            )
        }
        if (entries.any { it is SupportingEntryState.Unknown }) {
            Text(
                stringResource(R.string.deep_scan_supporting_entry_unknown_explanation),
                color = SyncPointColors.textMuted,
                style = SyncPointTextStyles.supportingBody,
            )
        }
    }
}

/**
 * Draws nothing for an empty list. Otherwise it shows each finding's title above its explanation
 * inside one titled section card.
 */
@Composable
private fun FindingNarrativeSection(title: Int, findings: List<DeepScanFinding>) {
    if (findings.isEmpty()) return
    ReportSection(title) {
        findings.forEach { LabelledBody(it.title, it.explanation) }
    }
}

/**
 * Wraps the given content in a full-width card with a header taken from the title resource id. No
 * accent is passed, so the card uses SyncPointCard's default.
 */
@Composable
private fun ReportSection(title: Int, content: @Composable () -> Unit) {
    val dimensions = LocalSyncPointDimensions.current
    SyncPointCard(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
            SectionHeader(stringResource(title))
            content()
        }
    }
}

/**
 * Emits two Text items straight into the caller's layout: the label in the primary colour and the
 * body in the secondary colour below it.
 */
@Composable
private fun LabelledBody(label: String, body: String) {
    Text(
        text = label,
        color = SyncPointColors.textPrimary,
        style = SyncPointTextStyles.cardTitle,
    )
    Text(
        text = body,
        color = SyncPointColors.textSecondary,
        style = SyncPointTextStyles.body,
    )
}

/**
 * Maps each report status to the label string shown in the metadata card.
 */
private fun ReportStatus.localizedLabel(): Int = when (this) {
    ReportStatus.QUEUED -> R.string.analysis_report_status_queued
    ReportStatus.RUNNING -> R.string.analysis_report_status_running
    ReportStatus.FAILED_RETRYABLE -> R.string.analysis_report_status_retryable
    ReportStatus.CANCELLED -> R.string.analysis_report_status_cancelled
    ReportStatus.COMPLETE -> R.string.analysis_report_status_complete
}

/**
 * Declared on the nullable type, so it can be called on a missing failure. Null and the service
 * unavailable, service failure and storage cases all fall back to the generic failure text.
 */
private fun DeepScanFailure?.stringResource(): Int = when (this) {
    DeepScanFailure.NETWORK -> R.string.deep_scan_report_failure_network
    DeepScanFailure.TIMEOUT -> R.string.deep_scan_report_failure_timeout
    DeepScanFailure.QUOTA -> R.string.deep_scan_report_failure_quota
    DeepScanFailure.INVALID_RESPONSE -> R.string.deep_scan_report_failure_response
    DeepScanFailure.INPUT_CHANGED -> R.string.deep_scan_report_failure_input_changed
    DeepScanFailure.INTERRUPTED -> R.string.deep_scan_report_failure_interrupted
    DeepScanFailure.SERVICE_UNAVAILABLE,
    DeepScanFailure.SERVICE_FAILURE,
    DeepScanFailure.STORAGE,
    null -> R.string.deep_scan_report_failure_generic
}

/**
 * ENTRY_UNAVAILABLE shares its string with the deleted-entry note shown in the supporting entries
 * section.
 */
private fun DeepScanReportMessage.stringResource(): Int = when (this) {
    DeepScanReportMessage.RETRY_FAILED -> R.string.analysis_report_retry_failed
    DeepScanReportMessage.CANCEL_FAILED -> R.string.analysis_report_cancel_failed
    DeepScanReportMessage.ENTRY_UNAVAILABLE -> R.string.deep_scan_supporting_entry_deleted
}

/**
 * Maps each expectedness level to its string for the expectedness section.
 */
private fun Expectedness.stringResource(): Int = when (this) {
    Expectedness.VERY_EXPECTED -> R.string.semantic_expectedness_very_expected
    Expectedness.EXPECTED -> R.string.semantic_expectedness_expected
    Expectedness.MODERATELY_UNUSUAL -> R.string.semantic_expectedness_moderately_unusual
    Expectedness.UNUSUAL -> R.string.semantic_expectedness_unusual
    Expectedness.HIGHLY_UNUSUAL -> R.string.semantic_expectedness_highly_unusual
}

/**
 * Builds a fresh locale-aware formatter on each call and limits the output to two fraction digits.
 * For example, 1.23456 becomes "1.23" in a US English locale and "1,23" in a German one.
 */
private fun Double.localizedNumber(): String {
    return NumberFormat.getNumberInstance(Locale.getDefault()).apply {
        maximumFractionDigits = 2
    }.format(this)
}

/**
 * withZone is required because an Instant has no calendar fields of its own. Without a zone,
 * formatting a date from it throws. The date is taken in the device's current zone.
 */
private fun Instant.localizedDate(): String {
    return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        .withLocale(Locale.getDefault())
        .withZone(ZoneId.systemDefault())
        .format(this)
}

/**
 * Uses a medium-style date with a short-style time in the default locale and zone, for the
 * occurrence range in the metrics section.
 */
private fun Instant.localizedDateTime(): String {
    return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withLocale(Locale.getDefault())
        .withZone(ZoneId.systemDefault())
        .format(this)
}
