/*
 * Renders the detail screen for one recorded synchronicity entry from an EntryDetailUiState.
 * EntryDetailScreen keeps a fixed header on top and fills the space below with one of four states:
 * loading, missing, error with retry, or the entry content. The content column stacks the
 * timestamp, two event cards, a source and time-gap card, an everyday-context card, a
 * semantic-insights card, and then optional notes and tags cards. The private label functions near
 * the end turn enum values into string resource ids for those cards, and accentColor gives each
 * card accent its color.
 */
package com.dalvano.app.feature.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.dalvano.app.R
import com.dalvano.app.core.analysis.commonoccurrence.CommonOccurrenceClassification
import com.dalvano.app.core.analysis.commonoccurrence.CommonOccurrenceFactor
import com.dalvano.app.core.analysis.commonoccurrence.EntryCommonOccurrenceState
import com.dalvano.app.core.analysis.semantic.Expectedness
import com.dalvano.app.core.analysis.semantic.ExposureOpportunity
import com.dalvano.app.core.analysis.semantic.SemanticAnalysisRecord
import com.dalvano.app.core.analysis.semantic.SemanticAnalysisStatus
import com.dalvano.app.core.analysis.semantic.SemanticFailure
import com.dalvano.app.core.designsystem.component.SyncPointCard
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointAccent
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles
import com.dalvano.app.core.designsystem.theme.screenPaddingFor
import com.dalvano.app.core.designsystem.theme.windowWidthClass
import com.dalvano.app.core.model.SynchronicityEntry
import com.dalvano.app.core.model.SynchronicitySource
import com.dalvano.app.core.ui.ChildScreenHeader
import com.dalvano.app.core.ui.EmptyState
import com.dalvano.app.core.ui.ErrorState
import com.dalvano.app.core.ui.LoadingState
import com.dalvano.app.core.ui.SignificanceIndicator
import com.dalvano.app.core.ui.TagChip
import com.dalvano.app.core.ui.entryCardPresentation
import com.dalvano.app.core.ui.formatAnalysisTimestamp
import com.dalvano.app.core.ui.formatEntryTimestamp
import com.dalvano.app.core.ui.shouldShowSignificanceIndicator
import com.dalvano.app.core.ui.typeLabelResource

/**
 * Stateless entry point: it gets all data through state and reports user actions only through the
 * callbacks. onRetrySemanticAnalysis defaults to an empty lambda, so if the caller omits it the
 * semantic retry and analyze buttons still render but do nothing.
 */
@Composable
fun EntryDetailScreen(
    state: EntryDetailUiState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onRetrySemanticAnalysis: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Dimensions come from a composition local, so spacing and maximum widths follow the
    // surrounding design-system theme.
    val dimensions = LocalSyncPointDimensions.current
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header sits outside the weighted area below, so it stays in place while the entry
        // content scrolls.
        ChildScreenHeader(
            title = stringResource(R.string.entry_detail_title),
            onBack = onBack,
        )
        // weight(1f) gives this box all the height left under the header. BoxWithConstraints
        // exposes maxWidth, which feeds windowWidthClass so the side padding follows the real
        // width of this area and not the full window.
        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // TopCenter alignment and the editorMaxWidth cap on each state keep content at a
            // readable width and centered on wide screens. On narrow screens the cap is not
            // reached and content spans the padded width.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        horizontal = screenPaddingFor(
                            dimensions = dimensions,
                            widthClass = windowWidthClass(dimensions, maxWidth),
                        ),
                    ),
                contentAlignment = Alignment.TopCenter,
            ) {
                // Loading, Missing and Error are matched by equality as singletons. Content is
                // matched by type because it carries the entry, the everyday-context state and the
                // optional semantic record.
                when (state) {
                    EntryDetailUiState.Loading -> LoadingState(
                        message = stringResource(R.string.entry_detail_loading),
                        modifier = Modifier.widthIn(max = dimensions.editorMaxWidth),
                    )
                    EntryDetailUiState.Missing -> EmptyState(
                        icon = ImageVector.vectorResource(R.drawable.ic_info),
                        title = stringResource(R.string.entry_detail_missing_title),
                        body = stringResource(R.string.entry_detail_missing_body),
                        modifier = Modifier.widthIn(max = dimensions.editorMaxWidth),
                    )
                    // Only this branch offers a retry, and it calls onRetry, the screen-level
                    // reload, not the semantic-analysis retry.
                    EntryDetailUiState.Error -> ErrorState(
                        icon = ImageVector.vectorResource(R.drawable.ic_warning),
                        title = stringResource(R.string.entries_error_title),
                        body = stringResource(R.string.entries_error_body),
                        actionLabel = stringResource(R.string.retry),
                        onAction = onRetry,
                        modifier = Modifier.widthIn(max = dimensions.editorMaxWidth),
                    )
                    is EntryDetailUiState.Content -> EntryDetailContent(
                        entry = state.entry,
                        everydayContext = state.everydayContext,
                        semanticAnalysis = state.semanticAnalysis,
                        onRetrySemanticAnalysis = onRetrySemanticAnalysis,
                        modifier = Modifier.widthIn(max = dimensions.editorMaxWidth),
                    )
                }
            }
        }
    }
}

/**
 * Builds the scrollable body for a loaded entry. Cards are laid out in a fixed order, with lg
 * spacing between them. The notes card and the tags, location and people card only appear when
 * their data is present.
 */
@Composable
private fun EntryDetailContent(
    entry: SynchronicityEntry,
    everydayContext: EntryCommonOccurrenceState,
    semanticAnalysis: SemanticAnalysisRecord?,
    onRetrySemanticAnalysis: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val dimensions = LocalSyncPointDimensions.current
    // The presentation supplies the display strings used further down, sourceLabel for the witness
    // value and timeGapLabel for the time-gap line, so their formatting is not repeated here.
    val presentation = entryCardPresentation(entry)
    // Formatting needs the current Android Context, for example for locale-aware date output, so
    // it is read from LocalContext during composition.
    val formattedTimestamp = formatEntryTimestamp(LocalContext.current, entry)
    // The scroll modifier sits on this inner column, so only the entry content scrolls and the
    // header above stays fixed. rememberScrollState keeps the scroll position across
    // recompositions.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(vertical = dimensions.spacing.lg),
        verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = formattedTimestamp,
            color = SyncPointColors.functionalBlue,
            style = SyncPointTextStyles.label,
        )
        // A custom trigger type, when present, replaces the built-in type label. The built-in
        // label is looked up from entry.type only when triggerCustomType is null.
        EventDetailCard(
            label = stringResource(R.string.entry_trigger_label),
            event = entry.triggerEvent,
            type = entry.triggerCustomType ?: stringResource(entry.type.typeLabelResource()),
            accent = SyncPointAccent.Violet,
            icon = ImageVector.vectorResource(R.drawable.ic_bolt),
        )
        // Same rule as the trigger card, using matchingCustomType and matchingType, with the Blue
        // accent so the two events look different.
        EventDetailCard(
            label = stringResource(R.string.entry_matching_label),
            event = entry.matchingEvent,
            type = entry.matchingCustomType ?: stringResource(entry.matchingType.typeLabelResource()),
            accent = SyncPointAccent.Blue,
            icon = ImageVector.vectorResource(R.drawable.ic_link),
        )
        SyncPointCard(
            modifier = Modifier.fillMaxWidth(),
            accent = SyncPointAccent.Teal,
        ) {
            // A preset source without a custom one is shown with the legacy label.
            val showLegacySourceLabel = entry.customSource == null && entry.source != SynchronicitySource.Other
            // When showLegacySourceLabel is true, the caption uses the legacy resource. Every
            // other case, with or without a custom source, uses entry_detail_source.
            val witnessLabelRes = when {
                showLegacySourceLabel -> R.string.entry_detail_legacy_source
                entry.customSource != null -> R.string.entry_detail_source
                else -> R.string.entry_detail_source
            }
            // The value has three outcomes. A custom source such as "Radio" shows
            // presentation.sourceLabel under the normal caption. A preset source other than Other
            // with no custom source shows sourceLabel under the legacy caption. Source Other with
            // no custom source shows the "none" witness text.
            val witnessValue = when {
                entry.customSource != null -> presentation.sourceLabel
                showLegacySourceLabel -> presentation.sourceLabel
                else -> stringResource(R.string.entry_witness_none)
            }
            // SpaceBetween pushes the significance indicator, or its "not rated" text, to the far
            // edge, across from the text column.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xs)) {
                    Text(
                        text = stringResource(witnessLabelRes),
                        color = SyncPointColors.textMuted,
                        style = SyncPointTextStyles.caption,
                    )
                    Text(
                        text = witnessValue,
                        color = SyncPointColors.textPrimary,
                        style = SyncPointTextStyles.body,
                    )
                    // The time-gap label from the presentation is passed as a format argument into
                    // the entry_time_gap_value resource, not shown on its own.
                    Text(
                        text = stringResource(R.string.entry_time_gap_value, presentation.timeGapLabel),
                        color = SyncPointColors.textSecondary,
                        style = SyncPointTextStyles.supportingBody,
                    )
                }
                // The helper decides whether the significance value is worth drawing. When it
                // returns false, a muted "not rated" label takes the indicator's place, so this
                // corner is never empty.
                if (shouldShowSignificanceIndicator(entry.significance)) {
                    SignificanceIndicator(entry.significance)
                } else {
                    Text(
                        text = stringResource(R.string.significance_not_rated),
                        color = SyncPointColors.textMuted,
                        style = SyncPointTextStyles.label,
                    )
                }
            }
        }
        // The everyday-context card may render nothing at all: EverydayContextCard returns early
        // for the Unavailable and Error states.
        EverydayContextCard(state = everydayContext)
        // The semantic card always renders, even when there is no record, and it uses
        // onRetrySemanticAnalysis for both its analyze and retry buttons.
        SemanticInsightsCard(
            record = semanticAnalysis,
            onRetry = onRetrySemanticAnalysis,
        )
        // The notes card depends only on notes being non-null. An empty notes string still
        // produces a card with just the title.
        entry.notes?.let { notes ->
            SyncPointCard(
                modifier = Modifier.fillMaxWidth(),
                accent = SyncPointAccent.Rose,
            ) {
                Text(
                    text = stringResource(R.string.new_entry_notes_title),
                    color = SyncPointColors.textPrimary,
                    style = SyncPointTextStyles.cardTitle,
                )
                Text(
                    text = notes,
                    color = SyncPointColors.textSecondary,
                    style = SyncPointTextStyles.body,
                )
            }
        }
        // One shared card holds location, people and tags, and it is drawn only if at least one of
        // them is present. Inside, each part is checked again, so absent parts leave no blank
        // rows.
        if (entry.tags.isNotEmpty() || entry.location != null || entry.people.isNotEmpty()) {
            SyncPointCard(modifier = Modifier.fillMaxWidth()) {
                entry.location?.let { location ->
                    Text(
                        text = stringResource(R.string.entry_detail_location, location),
                        color = SyncPointColors.textSecondary,
                        style = SyncPointTextStyles.supportingBody,
                    )
                }
                if (entry.people.isNotEmpty()) {
                    // People are joined with joinToString's default ", " separator. For example,
                    // ["Ana", "Ben"] becomes "Ana, Ben" and is passed as a format argument into
                    // entry_detail_people.
                    Text(
                        text = stringResource(
                            R.string.entry_detail_people,
                            entry.people.joinToString(),
                        ),
                        color = SyncPointColors.textSecondary,
                        style = SyncPointTextStyles.supportingBody,
                    )
                }
                if (entry.tags.isNotEmpty()) {
                    // FlowRow wraps tag chips onto new lines when they do not fit, with sm spacing
                    // between chips in a row.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                        content = {
                            entry.tags.forEach { tag -> TagChip(tag = tag) }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Shows the state of the semantic analysis record. The when checks conditions in order: a null
 * record first, then the status values PENDING, COMPLETE, FAILED and UNAVAILABLE. Any other status
 * falls through to the stale branch.
 */
@Composable
private fun SemanticInsightsCard(
    record: SemanticAnalysisRecord?,
    onRetry: () -> Unit,
) {
    val dimensions = LocalSyncPointDimensions.current
    SyncPointCard(
        modifier = Modifier.fillMaxWidth(),
        accent = SyncPointAccent.Violet,
    ) {
        Column(
            modifier = Modifier.semantics {
                // The polite live region lets accessibility services announce this column's new
                // text when the status changes, for example from pending to complete, without
                // cutting off current speech.
                liveRegion = LiveRegionMode.Polite
            },
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.semantic_insights_title),
                color = SyncPointColors.textPrimary,
                style = SyncPointTextStyles.cardTitle,
            )
            Text(
                text = stringResource(R.string.semantic_engine),
                color = SyncPointColors.textMuted,
                style = SyncPointTextStyles.caption,
            )
            when {
                // A missing record means no analysis has been requested yet, so the button invites
                // a first analysis rather than a retry, though it calls the same onRetry.
                record == null -> {
                    SemanticStatusText(R.string.semantic_insights_not_analyzed)
                    TextButton(onClick = onRetry) {
                        Text(stringResource(R.string.semantic_insights_analyze))
                    }
                }
                // Pending offers no button, so the user cannot request another analysis while one
                // is running.
                record.status == SemanticAnalysisStatus.PENDING -> {
                    SemanticStatusText(R.string.semantic_insights_pending)
                }
                record.status == SemanticAnalysisStatus.COMPLETE -> {
                    val provenance = record.provenance
                    // A completed analysis without provenance is treated as failed.
                    if (provenance == null) {
                        SemanticStatusText(R.string.semantic_insights_failed)
                    } else {
                        // Model name and analysis time come from provenance and are always shown
                        // in this branch. The metric and content blocks that follow are each
                        // optional and shown only when non-null.
                        SemanticStatusText(R.string.semantic_insights_complete)
                        Text(
                            text = stringResource(
                                R.string.semantic_insights_model,
                                provenance.model,
                            ),
                            color = SyncPointColors.textSecondary,
                            style = SyncPointTextStyles.supportingBody,
                        )
                        Text(
                            text = stringResource(
                                R.string.semantic_insights_analyzed_at,
                                formatAnalysisTimestamp(LocalContext.current, provenance.analyzedAt),
                            ),
                            color = SyncPointColors.textSecondary,
                            style = SyncPointTextStyles.supportingBody,
                        )
                        // The metric adds three lines: match strength as a format argument, then
                        // expectedness and exposure opportunity, each turned into a localized
                        // label before being passed into its own format string.
                        record.metric?.let { metric ->
                            Text(
                                text = stringResource(
                                    R.string.semantic_match_strength,
                                    metric.matchStrength,
                                ),
                                color = SyncPointColors.functionalBlue,
                                style = SyncPointTextStyles.label,
                            )
                            Text(
                                text = stringResource(
                                    R.string.semantic_expectedness,
                                    stringResource(metric.expectedness.labelResource()),
                                ),
                                color = SyncPointColors.textSecondary,
                                style = SyncPointTextStyles.supportingBody,
                            )
                            Text(
                                text = stringResource(
                                    R.string.semantic_exposure_opportunity,
                                    stringResource(metric.exposureOpportunity.labelResource()),
                                ),
                                color = SyncPointColors.textSecondary,
                                style = SyncPointTextStyles.supportingBody,
                            )
                        }
                        record.content?.let { content ->
                            Text(
                                text = content.conciseExplanation,
                                color = SyncPointColors.textSecondary,
                                style = SyncPointTextStyles.supportingBody,
                            )
                            // The themes row is skipped for an empty list. When present, each
                            // theme becomes a Violet chip, matching this card's accent.
                            if (content.canonicalThemes.isNotEmpty()) {
                                FlowRow(
                                    horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                                    verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                                    content = {
                                        content.canonicalThemes.forEach { theme ->
                                            TagChip(tag = theme, accent = SyncPointAccent.Violet)
                                        }
                                    },
                                )
                            }
                        }
                    }
                }
                // A specific failure reason chooses its own message. If record.failure is null,
                // the generic failed text is used instead.
                record.status == SemanticAnalysisStatus.FAILED -> {
                    SemanticStatusText(
                        record.failure?.semanticFailureLabelResource()
                            ?: R.string.semantic_insights_failed,
                    )
                    TextButton(onClick = onRetry) {
                        Text(stringResource(R.string.retry))
                    }
                }
                // UNAVAILABLE and the stale else branch share the same "retry analysis" button
                // label but show different status texts.
                record.status == SemanticAnalysisStatus.UNAVAILABLE -> {
                    SemanticStatusText(R.string.semantic_insights_unavailable)
                    TextButton(onClick = onRetry) {
                        Text(stringResource(R.string.semantic_insights_retry_analysis))
                    }
                }
                else -> {
                    SemanticStatusText(R.string.semantic_insights_stale)
                    TextButton(onClick = onRetry) {
                        Text(stringResource(R.string.semantic_insights_retry_analysis))
                    }
                }
            }
        }
    }
}

/**
 * Gives every semantic status line the same color and style. It takes a raw string resource id, so
 * callers pass R.string values directly.
 */
@Composable
private fun SemanticStatusText(
    resource: Int,
) {
    Text(
        text = stringResource(resource),
        color = SyncPointColors.textSecondary,
        style = SyncPointTextStyles.supportingBody,
    )
}

/**
 * Maps each failure reason to a message id. SERVICE_UNAVAILABLE reuses the text of the UNAVAILABLE
 * status, and SERVICE_FAILURE reuses the generic failed text. Because the when is an expression,
 * adding a new failure value will not compile until it is mapped here.
 */
private fun SemanticFailure.semanticFailureLabelResource(): Int =
    when (this) {
        SemanticFailure.SERVICE_UNAVAILABLE -> R.string.semantic_insights_unavailable
        SemanticFailure.TIMEOUT -> R.string.semantic_insights_timeout
        SemanticFailure.QUOTA -> R.string.semantic_insights_quota
        SemanticFailure.INVALID_RESPONSE -> R.string.semantic_insights_invalid
        SemanticFailure.SERVICE_FAILURE -> R.string.semantic_insights_failed
    }

/**
 * One string resource per expectedness level, in order from very expected to highly unusual. It
 * must stay exhaustive for the when expression to compile.
 */
private fun Expectedness.labelResource(): Int =
    when (this) {
        Expectedness.VERY_EXPECTED -> R.string.semantic_expectedness_very_expected
        Expectedness.EXPECTED -> R.string.semantic_expectedness_expected
        Expectedness.MODERATELY_UNUSUAL -> R.string.semantic_expectedness_moderately_unusual
        Expectedness.UNUSUAL -> R.string.semantic_expectedness_unusual
        Expectedness.HIGHLY_UNUSUAL -> R.string.semantic_expectedness_highly_unusual
    }

/**
 * One string resource per exposure level, from LOW to VERY_HIGH. These labels are used only inside
 * the semantic-analysis metric lines.
 */
private fun ExposureOpportunity.labelResource(): Int =
    when (this) {
        ExposureOpportunity.LOW -> R.string.semantic_exposure_low
        ExposureOpportunity.MODERATE -> R.string.semantic_exposure_moderate
        ExposureOpportunity.HIGH -> R.string.semantic_exposure_high
        ExposureOpportunity.VERY_HIGH -> R.string.semantic_exposure_very_high
    }

/**
 * Renders how common the entry's events are, according to EntryCommonOccurrenceState.
 */
@Composable
private fun EverydayContextCard(state: EntryCommonOccurrenceState) {
    // Unavailable and Error hide the whole card rather than showing a message. No retry is offered
    // here for those states.
    if (state == EntryCommonOccurrenceState.Unavailable || state is EntryCommonOccurrenceState.Error) return

    val dimensions = LocalSyncPointDimensions.current
    SyncPointCard(
        modifier = Modifier.fillMaxWidth(),
        accent = SyncPointAccent.Blue,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
            Text(
                text = stringResource(R.string.everyday_context_title),
                color = SyncPointColors.textPrimary,
                style = SyncPointTextStyles.cardTitle,
            )
            // After the early return, only Loading and Content are drawn. Any other state reaching
            // the else branch shows just the card title.
            when (state) {
                EntryCommonOccurrenceState.Loading -> Text(
                    text = stringResource(R.string.everyday_context_loading),
                    color = SyncPointColors.textSecondary,
                    style = SyncPointTextStyles.supportingBody,
                )
                is EntryCommonOccurrenceState.Content -> {
                    // The usedSemanticModel flag selects the engine caption. When a model was
                    // used, the caption is followed by the model version, if known, and the
                    // analysis time. Otherwise only the plain engine caption appears, with no
                    // timestamp.
                    if (state.result.usedSemanticModel) {
                        Text(
                            text = stringResource(R.string.everyday_context_engine_gemini),
                            color = SyncPointColors.textMuted,
                            style = SyncPointTextStyles.caption,
                        )
                        // The same model format string is reused from the semantic card. The line
                        // is skipped when modelVersion is null.
                        state.result.modelVersion?.let { modelVersion ->
                            Text(
                                text = stringResource(
                                    R.string.semantic_insights_model,
                                    modelVersion,
                                ),
                                color = SyncPointColors.textMuted,
                                style = SyncPointTextStyles.caption,
                            )
                        }
                        Text(
                            text = stringResource(
                                R.string.semantic_insights_analyzed_at,
                                formatAnalysisTimestamp(
                                    LocalContext.current,
                                    state.result.analyzedAt,
                                ),
                            ),
                            color = SyncPointColors.textMuted,
                            style = SyncPointTextStyles.caption,
                        )
                    } else {
                        Text(
                            text = stringResource(R.string.everyday_context_engine),
                            color = SyncPointColors.textMuted,
                            style = SyncPointTextStyles.caption,
                        )
                    }
                    // The classification label is the headline result, shown in functional blue
                    // like the match strength in the semantic card.
                    Text(
                        text = stringResource(state.result.classification.labelResource()),
                        color = SyncPointColors.functionalBlue,
                        style = SyncPointTextStyles.label,
                    )
                    // availableComponentCount is passed as a format argument, so the coverage text
                    // shows how many context components were available, for example "3".
                    Text(
                        text = stringResource(
                            R.string.local_context_coverage,
                            state.result.availableComponentCount,
                        ),
                        color = SyncPointColors.textSecondary,
                        style = SyncPointTextStyles.caption,
                    )
                    Text(
                        text = state.result.explanation,
                        color = SyncPointColors.textSecondary,
                        style = SyncPointTextStyles.supportingBody,
                    )
                    // Each factor becomes a Blue chip with its localized label. An empty factor
                    // list leaves no empty row.
                    if (state.result.factors.isNotEmpty()) {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                            content = {
                                state.result.factors.forEach { factor ->
                                    TagChip(
                                        tag = stringResource(factor.labelResource()),
                                        accent = SyncPointAccent.Blue,
                                    )
                                }
                            },
                        )
                    }
                }
                else -> Unit
            }
        }
    }
}

/**
 * One string resource per classification. INSUFFICIENT_CONTEXT has its own label, so a lack of
 * data is shown as a result and not hidden.
 */
private fun CommonOccurrenceClassification.labelResource(): Int =
    when (this) {
        CommonOccurrenceClassification.VERY_HIGH -> R.string.everyday_context_very_high
        CommonOccurrenceClassification.HIGH -> R.string.everyday_context_high
        CommonOccurrenceClassification.MODERATE -> R.string.everyday_context_moderate
        CommonOccurrenceClassification.LIMITED -> R.string.everyday_context_limited
        CommonOccurrenceClassification.INSUFFICIENT_CONTEXT -> R.string.everyday_context_insufficient
    }

/**
 * One string resource per contributing factor. Adding a factor value requires a new branch here
 * before the when expression compiles.
 */
private fun CommonOccurrenceFactor.labelResource(): Int =
    when (this) {
        CommonOccurrenceFactor.COMMON_WORD -> R.string.everyday_context_factor_common_word
        CommonOccurrenceFactor.FREQUENT_OPPORTUNITY -> R.string.everyday_context_factor_frequent_opportunity
        CommonOccurrenceFactor.STRONG_NATURAL_ASSOCIATION -> R.string.everyday_context_factor_natural_association
        CommonOccurrenceFactor.FAMILIAR_WITNESS -> R.string.everyday_context_factor_familiar_witness
    }

/**
 * Shows one event with its label, text and type. The icon and the label share the accent color, so
 * each event card is identified by its color and not only by its text.
 */
@Composable
private fun EventDetailCard(
    label: String,
    event: String,
    type: String,
    accent: SyncPointAccent,
    icon: ImageVector,
) {
    val dimensions = LocalSyncPointDimensions.current
    SyncPointCard(
        modifier = Modifier.fillMaxWidth(),
        accent = accent,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
            verticalAlignment = Alignment.Top,
        ) {
            // contentDescription is null, so screen readers skip the icon, and the label text next
            // to it carries the meaning.
            Icon(imageVector = icon, contentDescription = null, tint = accentColor(accent))
            Column(
                verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xs),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = label,
                    color = accentColor(accent),
                    style = SyncPointTextStyles.label,
                )
                Text(
                    text = event,
                    color = SyncPointColors.textPrimary,
                    style = SyncPointTextStyles.cardTitle,
                )
                Text(
                    text = type,
                    color = SyncPointColors.textSecondary,
                    style = SyncPointTextStyles.caption,
                )
            }
        }
    }
}

/**
 * Maps each card accent to a theme color. Violet maps to primaryLight rather than a functional
 * color. The function is used for the icon tint and label color in EventDetailCard.
 */
private fun accentColor(accent: SyncPointAccent): Color =
    when (accent) {
        SyncPointAccent.Violet -> SyncPointColors.primaryLight
        SyncPointAccent.Blue -> SyncPointColors.functionalBlue
        SyncPointAccent.Teal -> SyncPointColors.functionalTeal
        SyncPointAccent.Rose -> SyncPointColors.functionalRose
        SyncPointAccent.Amber -> SyncPointColors.functionalAmber
    }
