/*
 * Draws the patterns screen: a header above a width-capped lazy list whose rows depend on the
 * `PatternsUiState` passed in. Loading and error states each show a single row, and the error row
 * calls `onRetry`. Content comes from `patternsContent`, which reads one `PatternsSnapshot` and
 * emits rows in a fixed order: privacy text, capability card, optional semantic and
 * everyday-exposure cards, a short top-insights block, then every insight grouped under its
 * section. Each insight card looks up its `Pattern` by id, and patterns with attention-effect
 * metrics add before/after rates and journal context. The private `when` mappers turn enum values
 * into string resources and card accents.
 */
package com.dalvano.app.feature.insights

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.dalvano.app.R
import com.dalvano.app.core.analysis.commonoccurrence.EverydayExposureSummary
import com.dalvano.app.core.analysis.patterns.AnalysisCapability
import com.dalvano.app.core.analysis.patterns.AttentionEffectMetrics
import com.dalvano.app.core.analysis.patterns.EvidenceStage
import com.dalvano.app.core.analysis.patterns.Insight
import com.dalvano.app.core.analysis.patterns.Pattern
import com.dalvano.app.core.analysis.patterns.PatternSection
import com.dalvano.app.core.analysis.patterns.PatternsSnapshot
import com.dalvano.app.core.analysis.semantic.SemanticJournalSummary
import com.dalvano.app.core.designsystem.component.SyncPointCard
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointAccent
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles
import com.dalvano.app.core.designsystem.theme.colors
import com.dalvano.app.core.designsystem.theme.screenPaddingFor
import com.dalvano.app.core.designsystem.theme.windowWidthClass
import com.dalvano.app.core.ui.ChildScreenHeader
import com.dalvano.app.core.ui.ErrorState
import com.dalvano.app.core.ui.LoadingState
import com.dalvano.app.core.ui.SectionHeader
import java.text.NumberFormat

/**
 * Public so UI tests can find the scrolling list by this tag.
 */
const val PATTERNS_CONTENT_TEST_TAG = "patterns-content"

/**
 * Caps the top-insights block, and `SemanticJournalCard` reuses it to cap the number of themes it
 * lists.
 */
private const val TOP_INSIGHT_LIMIT = 3

/**
 * Stateless screen: it only reads `state` and reports taps through the callbacks.
 * `onInsightSelected` receives the insight's `patternId`, not the insight id.
 */
@Composable
fun PatternsScreen(
    state: PatternsUiState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onInsightSelected: (String) -> Unit,
    onEverydayExposure: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val dimensions = LocalSyncPointDimensions.current
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ChildScreenHeader(
            title = stringResource(R.string.patterns_title),
            onBack = onBack,
            subtitle = stringResource(R.string.patterns_subtitle),
        )
        // `weight(1f)` gives the list all the height left below the header. `BoxWithConstraints`
        // exposes `maxWidth`, which picks the window class and with it the side padding.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            val windowClass = windowWidthClass(dimensions, maxWidth)
            val horizontalPadding = screenPaddingFor(dimensions, windowClass)
            // Centres the list horizontally once the list's width cap is narrower than the screen.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                // `widthIn(max)` comes before `fillMaxWidth`, so the list fills the width only up
                // to `homeTimelineMaxWidth`. On a wide screen it stops at the cap and the Box
                // centres it.
                LazyColumn(
                    modifier = Modifier
                        .widthIn(max = dimensions.homeTimelineMaxWidth)
                        .fillMaxWidth()
                        .testTag(PATTERNS_CONTENT_TEST_TAG),
                    contentPadding = PaddingValues(
                        start = horizontalPadding,
                        top = dimensions.spacing.lg,
                        end = horizontalPadding,
                        bottom = dimensions.spacing.xxxl,
                    ),
                    verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
                ) {
                    // The `when` covers every `PatternsUiState` case. Loading and Error each add
                    // exactly one row with a fixed key, so the list is never empty.
                    when (state) {
                        PatternsUiState.Loading -> item("patterns-loading") {
                            SyncPointCard(modifier = Modifier.fillMaxWidth()) {
                                Text(
                                    text = stringResource(R.string.patterns_loading),
                                    color = SyncPointColors.textSecondary,
                                    style = SyncPointTextStyles.supportingBody,
                                )
                            }
                        }

                        PatternsUiState.Error -> item("patterns-error") {
                            ErrorState(
                                icon = ImageVector.vectorResource(R.drawable.ic_warning),
                                title = stringResource(R.string.patterns_error_title),
                                body = stringResource(R.string.patterns_error_body),
                                actionLabel = stringResource(R.string.retry),
                                onAction = onRetry,
                            )
                        }

                        is PatternsUiState.Content -> patternsContent(
                            snapshot = state.snapshot,
                            everydayExposure = state.everydayExposure,
                            semanticSummary = state.semanticSummary,
                            onInsightSelected = onInsightSelected,
                            onEverydayExposure = onEverydayExposure,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Rows are added in call order, and that order is what the user sees. The lazy list needs every
 * key to be unique, so each insight id must be unique within `snapshot.insights`. A repeated id
 * makes the list throw.
 */
private fun LazyListScope.patternsContent(
    snapshot: PatternsSnapshot,
    everydayExposure: EverydayExposureSummary?,
    semanticSummary: SemanticJournalSummary?,
    onInsightSelected: (String) -> Unit,
    onEverydayExposure: () -> Unit,
) {
    // Built once per call so every insight row can find its pattern by id. If two patterns share
    // an id, the later one wins.
    val patternsById = snapshot.patterns.associateBy { it.id }
    // `patternsPrivacyItem` is a `LazyItemScope` lambda, so it can be called directly inside the
    // item block.
    item("patterns-privacy") {
        patternsPrivacyItem()
    }
    item("patterns-capability") {
        CapabilityCard(snapshot)
    }
    // The semantic card is hidden both when there is no summary and when no entries were analysed,
    // so a summary reporting 0 of 12 shows nothing.
    if (semanticSummary != null && semanticSummary.analyzedCount > 0) {
        item("patterns-semantic-summary") {
            SemanticJournalCard(semanticSummary)
        }
    }
    if (everydayExposure != null) {
        item("patterns-everyday-exposure") {
            EverydayExposureCard(
                summary = everydayExposure,
                onClick = onEverydayExposure,
            )
        }
    }

    // The first `TOP_INSIGHT_LIMIT` insights in snapshot order form the top block. With five
    // insights, the first three appear here and again in their sections below.
    if (snapshot.insights.isNotEmpty()) {
        item("patterns-top-heading") {
            SectionHeader(title = stringResource(R.string.patterns_top_heading))
        }
        // Keys use the `patterns-top-` prefix, which keeps them apart from the section keys for
        // the same insight repeated further down.
        snapshot.insights.take(TOP_INSIGHT_LIMIT).forEach { insight ->
            item("patterns-top-${insight.id}") {
                // `getValue` throws `NoSuchElementException` when an insight's `patternId` has no
                // matching pattern, so every insight must point at a pattern in the same snapshot.
                val pattern = patternsById.getValue(insight.patternId)
                InsightCard(
                    insight = insight,
                    pattern = pattern,
                    onClick = { onInsightSelected(insight.patternId) },
                )
            }
        }
    }

    // Sections appear in enum declaration order, not in the order insights arrive. Each section
    // re-filters the full insight list, and a section with no insights adds neither a header nor
    // rows.
    PatternSection.entries.forEach { section ->
        val sectionInsights = snapshot.insights.filter { it.section == section }
        if (sectionInsights.isNotEmpty()) {
            item("patterns-section-${section.name}") {
                SectionHeader(title = stringResource(titleResource(section)))
            }
            sectionInsights.forEach { insight ->
                item("patterns-section-${section.name}-${insight.id}") {
                    val pattern = patternsById.getValue(insight.patternId)
                    InsightCard(
                        insight = insight,
                        pattern = pattern,
                        onClick = { onInsightSelected(insight.patternId) },
                    )
                }
            }
        }
    }
}

/**
 * Only shown when `analyzedCount` is positive. Theme, source and expansion lines each disappear
 * when their list is empty.
 */
@Composable
private fun SemanticJournalCard(summary: SemanticJournalSummary) {
    val dimensions = LocalSyncPointDimensions.current
    SyncPointCard(modifier = Modifier.fillMaxWidth(), accent = SyncPointAccent.Violet) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
            Text(
                text = stringResource(R.string.semantic_journal_title),
                color = SyncPointColors.textPrimary,
                style = SyncPointTextStyles.cardTitle,
            )
            // Coverage is passed as analysed then total, for example 8 and 12 for a "8 of 12"
            // style string.
            Text(
                text = stringResource(
                    R.string.semantic_journal_coverage,
                    summary.analyzedCount,
                    summary.totalCount,
                ),
                color = SyncPointColors.textSecondary,
                style = SyncPointTextStyles.supportingBody,
            )
            // Themes are taken in the order the summary gives them and cut to three.
            val topThemes = summary.themeCounts.take(TOP_INSIGHT_LIMIT)
            if (topThemes.isNotEmpty()) {
                // `joinToString` uses the default ", " separator. Themes sleep (4) and work (2)
                // become "sleep (4), work (2)".
                Text(
                    text = stringResource(
                        R.string.semantic_journal_themes,
                        topThemes.joinToString {
                            "${it.displayName} (${it.count})"
                        },
                    ),
                    color = SyncPointColors.textSecondary,
                    style = SyncPointTextStyles.supportingBody,
                )
            }
            // Only the first source entry is shown. Underscores in its storage key become spaces,
            // so `phone_call` is shown as "phone call".
            summary.exposureSourceCounts.firstOrNull()?.let { source ->
                Text(
                    text = stringResource(
                        R.string.semantic_journal_source,
                        source.source.storageKey.replace('_', ' '),
                        source.count,
                    ),
                    color = SyncPointColors.textMuted,
                    style = SyncPointTextStyles.caption,
                )
            }
            // Every expansion's normalised theme is listed, with no limit, joined by commas.
            if (summary.themeExpansions.isNotEmpty()) {
                Text(
                    text = stringResource(
                        R.string.semantic_journal_expansion,
                        summary.themeExpansions.joinToString { it.normalizedTheme },
                    ),
                    color = SyncPointColors.textMuted,
                    style = SyncPointTextStyles.caption,
                )
            }
        }
    }
}

/**
 * Acts as one tappable button that leads to the everyday-exposure screen through `onClick`.
 */
@Composable
private fun EverydayExposureCard(
    summary: EverydayExposureSummary,
    onClick: () -> Unit,
) {
    val dimensions = LocalSyncPointDimensions.current
    // Resolved here because `stringResource` is composable and the `semantics` block is not.
    val openDescription = stringResource(R.string.everyday_exposure_open_description)
    // `mergeDescendants` plus a single content description makes a screen reader announce the
    // whole card once. `Role.Button` marks it as clickable. The minimum height keeps the card at
    // least touch-target size.
    SyncPointCard(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = dimensions.minimumTouchTarget)
            .semantics(mergeDescendants = true) {
                contentDescription = openDescription
            }
            .clickable(role = Role.Button, onClick = onClick),
        accent = SyncPointAccent.Teal,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
            Text(
                text = stringResource(R.string.everyday_exposure_title),
                color = SyncPointColors.textPrimary,
                style = SyncPointTextStyles.cardTitle,
            )
            // `percentage` goes into the string unformatted, so any rounding has to happen in the
            // summary.
            Text(
                text = stringResource(R.string.everyday_exposure_summary, summary.percentage),
                color = SyncPointColors.textSecondary,
                style = SyncPointTextStyles.supportingBody,
            )
            Text(
                text = stringResource(R.string.everyday_exposure_supporting),
                color = SyncPointColors.textMuted,
                style = SyncPointTextStyles.caption,
            )
        }
    }
}

/**
 * Shows how many entries were analysed, the current analysis level, and how far the next level is.
 */
@Composable
private fun CapabilityCard(snapshot: PatternsSnapshot) {
    val dimensions = LocalSyncPointDimensions.current
    SyncPointCard(modifier = Modifier.fillMaxWidth(), accent = SyncPointAccent.Blue) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
            // The count is passed twice: once to pick the plural form and once as the format
            // argument.
            Text(
                text = pluralStringResource(
                    R.plurals.patterns_analyzed_count,
                    snapshot.entryCount,
                    snapshot.entryCount,
                ),
                color = SyncPointColors.textPrimary,
                style = SyncPointTextStyles.cardTitle,
            )
            Text(
                text = stringResource(R.string.patterns_available_analysis),
                color = SyncPointColors.textMuted,
                style = SyncPointTextStyles.caption,
            )
            Text(
                text = stringResource(labelResource(snapshot.capability)),
                color = SyncPointColors.functionalBlue,
                style = SyncPointTextStyles.label,
            )
            Text(
                text = progressText(snapshot),
                color = SyncPointColors.textSecondary,
                style = SyncPointTextStyles.supportingBody,
            )
        }
    }
}

/**
 * The stage decides the card's border accent and the colour of the stage label. The
 * attention-effect lines appear only when the pattern carries those metrics.
 */
@Composable
private fun InsightCard(
    insight: Insight,
    pattern: Pattern,
    onClick: () -> Unit,
) {
    val dimensions = LocalSyncPointDimensions.current
    val accent = accent(insight.stage)
    // Resolved outside the `semantics` block because `stringResource` cannot run inside it. The
    // title is built into the spoken description.
    val openDescription = stringResource(R.string.patterns_open_insight_description, insight.title)
    SyncPointCard(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = dimensions.minimumTouchTarget)
            .semantics(mergeDescendants = true) {
                contentDescription = openDescription
            }
            .clickable(role = Role.Button, onClick = onClick),
        accent = accent,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
            Text(
                text = insight.title,
                color = SyncPointColors.textPrimary,
                style = SyncPointTextStyles.cardTitle,
            )
            // The subject line is tied to attention-effect patterns. For those patterns
            // `insight.subject` must be non-null, or `requireNotNull` throws
            // `IllegalArgumentException`.
            pattern.metrics.attentionEffect?.let {
                Text(
                    text = requireNotNull(insight.subject),
                    color = SyncPointColors.functionalBlue,
                    style = SyncPointTextStyles.label,
                )
            }
            Text(
                text = insight.summary,
                color = SyncPointColors.textSecondary,
                style = SyncPointTextStyles.supportingBody,
            )
            // Both weekly rates are formatted with one locale read, then followed by the
            // explanation and the journal context block.
            pattern.metrics.attentionEffect?.let { effect ->
                val locale = currentLocale()
                Text(
                    text = stringResource(
                        R.string.attention_effect_before_rate,
                        attentionRate(effect.beforeRatePerWeek, locale),
                    ),
                    color = SyncPointColors.textSecondary,
                    style = SyncPointTextStyles.supportingBody,
                )
                Text(
                    text = stringResource(
                        R.string.attention_effect_after_rate,
                        attentionRate(effect.afterRatePerWeek, locale),
                    ),
                    color = SyncPointColors.textSecondary,
                    style = SyncPointTextStyles.supportingBody,
                )
                Text(
                    text = stringResource(R.string.attention_effect_explanation),
                    color = SyncPointColors.textMuted,
                    style = SyncPointTextStyles.caption,
                )
                AttentionJournalContext(effect)
            }
            // `colors(accent).content` gives the stage label the same hue as the card accent.
            Text(
                text = stringResource(insight.stage.labelResource()),
                color = colors(accent).content,
                style = SyncPointTextStyles.label,
            )
            // The count of supporting entry ids chooses both the plural form and the number shown.
            Text(
                text = pluralStringResource(
                    R.plurals.patterns_supporting_count,
                    insight.supportingEntryIds.size,
                    insight.supportingEntryIds.size,
                ),
                color = SyncPointColors.textMuted,
                style = SyncPointTextStyles.caption,
            )
        }
    }
}

/**
 * Emits nothing unless both journal shares are present. Once they are, both journal entry counts
 * must be non-null too, or `!!` throws `NullPointerException`.
 */
@Composable
fun AttentionJournalContext(attention: AttentionEffectMetrics) {
    val beforeShare = attention.beforeJournalShare ?: return
    val afterShare = attention.afterJournalShare ?: return
    // The percent formatter scales fractions, so a share of 0.25 prints as 25% in an English
    // locale.
    val formatter = NumberFormat.getPercentInstance(currentLocale())
    Text(
        text = stringResource(
            R.string.local_attention_journal_share,
            formatter.format(beforeShare),
            formatter.format(afterShare),
        ),
        color = SyncPointColors.textSecondary,
        style = SyncPointTextStyles.supportingBody,
    )
    Text(
        text = stringResource(
            R.string.local_attention_journal_totals,
            attention.beforeJournalEntryCount!!,
            attention.afterJournalEntryCount!!,
        ),
        color = SyncPointColors.textSecondary,
        style = SyncPointTextStyles.caption,
    )
    // The day-count line is optional and is shown only when both before and after counts are
    // present.
    if (
        attention.beforeDistinctDayCount != null &&
        attention.afterDistinctDayCount != null
    ) {
        Text(
            text = stringResource(
                R.string.local_attention_support_days,
                attention.beforeDistinctDayCount,
                attention.afterDistinctDayCount,
            ),
            color = SyncPointColors.textSecondary,
            style = SyncPointTextStyles.caption,
        )
    }
}

/**
 * Returns either the "complete" string or a plural telling how many more entries unlock the next
 * level. For example, at Preliminary with a threshold of 30 and 22 entries, it picks the
 * relationships plural with 8.
 */
@Composable
private fun progressText(snapshot: PatternsSnapshot): String {
    // Robust has no next level, so it returns early and never reads `nextCapabilityEntryCount`.
    val resource = progressResource(snapshot.capability)
        ?: return stringResource(R.string.patterns_progress_complete)
    // Every level below Robust must carry a threshold, or this throws `IllegalArgumentException`.
    val nextEntryCount = requireNotNull(snapshot.nextCapabilityEntryCount) {
        "A non-robust capability must have a next entry threshold"
    }
    // If `entryCount` already meets or passes the threshold, `remaining` is zero or negative and
    // is passed through as is.
    val remaining = nextEntryCount - snapshot.entryCount
    return pluralStringResource(resource, remaining, remaining)
}

/**
 * This `when` has no `else` branch, so adding an `AnalysisCapability` value breaks compilation
 * until it is mapped here.
 */
private fun labelResource(capability: AnalysisCapability): Int =
    when (capability) {
        AnalysisCapability.TotalsOnly -> R.string.patterns_capability_totals
        AnalysisCapability.Descriptive -> R.string.patterns_capability_descriptive
        AnalysisCapability.Preliminary -> R.string.patterns_capability_preliminary
        AnalysisCapability.Relationships -> R.string.patterns_capability_relationships
        AnalysisCapability.Robust -> R.string.patterns_capability_robust
    }

/**
 * Each level maps to the plural describing the next level up, and Robust maps to null as the top.
 */
private fun progressResource(capability: AnalysisCapability): Int? =
    when (capability) {
        AnalysisCapability.TotalsOnly -> R.plurals.patterns_progress_descriptive
        AnalysisCapability.Descriptive -> R.plurals.patterns_progress_preliminary
        AnalysisCapability.Preliminary -> R.plurals.patterns_progress_relationships
        AnalysisCapability.Relationships -> R.plurals.patterns_progress_robust
        AnalysisCapability.Robust -> null
    }

/**
 * Gives each section its header title. Adding a `PatternSection` value needs a branch here before
 * the build succeeds.
 */
private fun titleResource(section: PatternSection): Int =
    when (section) {
        PatternSection.EventRelationships -> R.string.patterns_section_event_relationships
        PatternSection.RecurringThemes -> R.string.patterns_section_recurring_themes
        PatternSection.TimePatterns -> R.string.patterns_section_time_patterns
        PatternSection.Trends -> R.string.patterns_section_trends
        PatternSection.Numbers -> R.string.patterns_section_numbers
        PatternSection.Significance -> R.string.patterns_section_significance
        PatternSection.ActivityAndSequences -> R.string.patterns_section_activity_sequences
    }

/**
 * Public extension so the same stage labels can be used outside this screen.
 */
fun EvidenceStage.labelResource(): Int =
    when (this) {
        EvidenceStage.Observed -> R.string.patterns_stage_observed
        EvidenceStage.Emerging -> R.string.patterns_stage_emerging
        EvidenceStage.Supported -> R.string.patterns_stage_supported
        EvidenceStage.Strong -> R.string.patterns_stage_strong
        EvidenceStage.HighlyConsistent -> R.string.patterns_stage_highly_consistent
    }

/**
 * Each evidence stage gets its own accent, so cards at different stages never share a colour.
 */
private fun accent(stage: EvidenceStage): SyncPointAccent =
    when (stage) {
        EvidenceStage.Observed -> SyncPointAccent.Blue
        EvidenceStage.Emerging -> SyncPointAccent.Amber
        EvidenceStage.Supported -> SyncPointAccent.Teal
        EvidenceStage.Strong -> SyncPointAccent.Violet
        EvidenceStage.HighlyConsistent -> SyncPointAccent.Rose
    }

/**
 * Typed as a `LazyItemScope` lambda so it can be passed straight to `item` as its content.
 */
internal val patternsLoadingItem: @Composable LazyItemScope.() -> Unit = {
        LoadingState(message = stringResource(R.string.patterns_loading), accent = SyncPointAccent.Violet)
    }

/**
 * Shown first in the content list by `patternsContent`, above the capability card.
 */
internal val patternsPrivacyItem: @Composable LazyItemScope.() -> Unit = {
        Text(text = stringResource(R.string.patterns_privacy), style = SyncPointTextStyles.body, color = SyncPointColors.textSecondary)
    }

internal val patternsTopInsightsHeaderItem: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(title = stringResource(R.string.patterns_top_insights))
    }
