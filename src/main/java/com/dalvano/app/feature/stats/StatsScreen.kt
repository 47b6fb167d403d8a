/*
 * Renders the statistics screen: it picks a loading, error, empty or dashboard view from a single
 * StatsUiState, and fits its layout to the available width. StatsScreen measures its width once to
 * choose the side padding. StatsDashboardContent then places metric cards, chart pairs, a coverage
 * card and recent entries into the parent scrolling column in a fixed order. The bar and donut
 * card wrappers turn each chart key into a display label inside composition, using the helper
 * functions at the end. Each helper maps a stored key to a localized string.
 */
package com.dalvano.app.feature.stats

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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.dalvano.app.R
import com.dalvano.app.core.designsystem.component.SyncPointCard
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointAccent
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles
import com.dalvano.app.core.designsystem.theme.colors
import com.dalvano.app.core.model.SynchronicityType
import com.dalvano.app.core.model.TimeGapCategory
import com.dalvano.app.core.ui.BrandHeader
import com.dalvano.app.core.ui.EmptyState
import com.dalvano.app.core.ui.EntryCard
import com.dalvano.app.core.ui.EntryCardDensity
import com.dalvano.app.core.ui.ErrorState
import com.dalvano.app.core.ui.LoadingState
import com.dalvano.app.core.ui.MetricCard
import com.dalvano.app.core.ui.SectionHeader
import com.dalvano.app.core.ui.compactDurationLabel
import com.dalvano.app.core.ui.entryCardPresentation
import com.dalvano.app.core.ui.formatEntryTimestamp
import com.dalvano.app.core.ui.significanceAccent
import com.dalvano.app.core.ui.timeGapLabelResource
import com.dalvano.app.core.ui.typeLabelResource
import com.dalvano.app.core.ui.chart.BarChart
import com.dalvano.app.core.ui.chart.BarChartLayout
import com.dalvano.app.core.ui.chart.BarChartModel
import com.dalvano.app.core.ui.chart.DonutChart
import com.dalvano.app.core.ui.chart.DonutChartModel
import java.time.DayOfWeek
import java.util.Locale

/**
 * Top-level palette lambdas are bound once so each card gets the same function instance on every
 * recomposition; each maps a segment key and its index to a colour.
 */
private val witnessSegmentColor: (String, Int) -> Color = DashboardSeriesColor
private val typeSegmentColor: (String, Int) -> Color = SynchronicityColor
/**
 * This is the default for DonutChartCard.colorForSegment, so any donut card that passes no colour
 * function, such as the time-gap card, uses it.
 */
private val donutSegmentColor: (String, Int) -> Color = DonutSeriesColor

@Composable
fun StatsScreen(
    state: StatsUiState,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    val dimensions = LocalSyncPointDimensions.current
    // BoxWithConstraints exposes maxWidth, so the padding can follow the real space given to the
    // screen rather than the device size.
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // The first matching branch wins: a width at or above expandedBreakpoint gets the expanded
        // padding even when it also passes the compact check. Anything narrower than
        // compactBreakpoint falls to the compact padding.
        val horizontalPadding = when {
            maxWidth >= dimensions.expandedBreakpoint -> dimensions.expandedScreenPadding
            maxWidth >= dimensions.compactBreakpoint -> dimensions.mediumScreenPadding
            else -> dimensions.compactScreenPadding
        }
        // TopCenter alignment centres the width-capped column horizontally once the screen is
        // wider than statsMaxWidth.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopCenter
        ) {
            // widthIn caps the column before fillMaxWidth, so it fills the screen only up to
            // statsMaxWidth. verticalScroll sits before padding, so the padding scrolls along with
            // the content instead of staying fixed at the edges.
            Column(
                modifier = Modifier
                    .widthIn(max = dimensions.statsMaxWidth)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = horizontalPadding, vertical = dimensions.spacing.xxl),
                verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xxl),
                horizontalAlignment = Alignment.Start
            ) {
                BrandHeader()
                Column(
                    verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xs),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The heading semantics let screen readers jump to the title as a heading.
                    Text(
                        text = stringResource(R.string.navigation_stats),
                        modifier = Modifier.semantics { heading() },
                        color = SyncPointColors.textPrimary,
                        style = SyncPointTextStyles.screenTitle
                    )
                    Text(
                        text = stringResource(R.string.stats_subtitle),
                        color = SyncPointColors.textSecondary,
                        style = SyncPointTextStyles.body
                    )
                }
                // Exactly one of the three states is shown below the header, so the brand header
                // and title stay visible while data loads or fails.
                when (state) {
                    StatsUiState.Loading -> LoadingState(
                        message = stringResource(R.string.stats_loading),
                        accent = SyncPointAccent.Rose
                    )

                    // The error view reuses the entries screen's title and body strings and passes
                    // onRetry straight through as its only action.
                    StatsUiState.Error -> ErrorState(
                        icon = ImageVector.vectorResource(R.drawable.ic_warning),
                        title = stringResource(R.string.entries_error_title),
                        body = stringResource(R.string.entries_error_body),
                        actionLabel = stringResource(R.string.retry),
                        onAction = onRetry
                    )

                    is StatsUiState.Content -> {
                        // A loaded dashboard with zero entries shows an empty state instead of
                        // charts full of zero values. Any positive totalCount renders the full
                        // dashboard.
                        if (state.dashboard.totalCount == 0) {
                            EmptyState(
                                icon = ImageVector.vectorResource(R.drawable.ic_stats),
                                title = stringResource(R.string.stats_empty_title),
                                body = stringResource(R.string.stats_empty_body),
                                accent = SyncPointAccent.Rose
                            )
                        } else {
                            StatsDashboardContent(state.dashboard)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Emits its sections directly into the caller's Column, with no wrapper of its own, so the
 * caller's xxl spacing separates every section.
 */
@Composable
private fun StatsDashboardContent(dashboard: StatsDashboard) {
    val dimensions = LocalSyncPointDimensions.current
    StatsMetrics(dashboard)

    // Charts come in pairs so that ResponsiveChartPair can show them side by side on wider
    // screens; the significance chart and the later sections take the full width.
    ResponsiveChartPair(
        first = {
            BarChartCard(
                title = stringResource(R.string.stats_common_tags),
                model = dashboard.tagChart,
                labelFor = { dashboard.tagDisplayNames[it] ?: it },
                accessibilitySummary = stringResource(R.string.stats_tags_chart_summary),
                layout = BarChartLayout.Horizontal,
                accent = SyncPointAccent.Rose,
                barBrushFor = { _, index ->
                    SolidColor(SyncPointColors.chartSeries[index % SyncPointColors.chartSeries.size])
                }
            )
        },
        second = {
            DonutChartCard(
                title = stringResource(R.string.stats_by_witnesses),
                model = dashboard.witnessChart,
                labelFor = {
                    if (it == dashboard.witnessRemainderKey) {
                        // labelFor is a composable lambda, so it may call stringResource here. The
                        // remainder key that groups the leftover witnesses gets a localized
                        // "other" label, not a raw key.
                        stringResource(R.string.stats_other_witnesses)
                    } else {
                        // Keys without a display name fall back to the key itself.
                        dashboard.witnessDisplayNames[it] ?: it
                    }
                },
                centerLabel = dashboard.witnessChart.totalValue.toInt().toString(),
                colorForSegment = witnessSegmentColor
            )
        }
    )

    // The type donut prefers a stored display name and otherwise resolves the key through
    // typeKeyLabel. That call requires the key to match a SynchronicityType storageKey.
    ResponsiveChartPair(
        first = {
            DonutChartCard(
                title = stringResource(R.string.stats_by_type),
                model = dashboard.typeChart,
                labelFor = { dashboard.typeDisplayNames[it] ?: typeKeyLabel(it) },
                centerLabel = dashboard.typeChart.totalValue.toInt().toString(),
                centerSupportingLabel = stringResource(R.string.stats_type_selections),
                supportingText = stringResource(R.string.stats_type_selections_explanation),
                accessibilitySummary = stringResource(R.string.stats_type_chart_summary),
                colorForSegment = typeSegmentColor
            )
        },
        second = {
            DonutChartCard(
                title = stringResource(R.string.stats_time_gap_distribution),
                model = dashboard.timeGapChart,
                labelFor = { timeGapKeyLabel(it) },
                centerLabel = dashboard.timeGapChart.totalValue.toInt().toString(),
                accent = SyncPointAccent.Blue
            )
        }
    )

    // Both time charts paint every bar the same blue, because the index passed to barBrushFor is
    // ignored.
    ResponsiveChartPair(
        first = {
            BarChartCard(
                title = stringResource(R.string.stats_time_of_day),
                model = dashboard.timeOfDayChart,
                labelFor = { timeOfDayKeyLabel(it) },
                accessibilitySummary = stringResource(R.string.stats_time_of_day_chart_summary),
                accent = SyncPointAccent.Blue,
                barBrushFor = { _, _ -> SolidColor(SyncPointColors.accentBlue) }
            )
        },
        second = {
            BarChartCard(
                title = stringResource(R.string.stats_day_of_week),
                model = dashboard.weekdayChart,
                labelFor = { weekdayKeyLabel(it) },
                accessibilitySummary = stringResource(R.string.stats_weekday_chart_summary),
                accent = SyncPointAccent.Blue,
                barBrushFor = { _, _ -> SolidColor(SyncPointColors.accentBlue) }
            )
        }
    )

    // Significance keys are numeric strings: toInt feeds both the formatted label and the accent
    // lookup, so key "4" is labelled with value 4 and coloured by significanceAccent(4).
    BarChartCard(
        title = stringResource(R.string.stats_significance_breakdown),
        model = dashboard.significanceChart,
        labelFor = { stringResource(R.string.stats_significance_value, it.toInt()) },
        accessibilitySummary = stringResource(R.string.stats_significance_chart_summary),
        accent = SyncPointAccent.Rose,
        barBrushFor = { key, _ ->
            SolidColor(colors(significanceAccent(key.toInt())).accent)
        }
    )

    // The coverage card always renders, even when no entry has an exact gap; its text then reports
    // zero of the total.
    ExactGapCoverage(dashboard)

    // The section header and list appear only when there is at least one recent high-significance
    // entry, so no empty heading is left behind.
    if (dashboard.recentHighSignificance.isNotEmpty()) {
        SectionHeader(stringResource(R.string.stats_recent_high_significance))
        // The context is read once, outside the loop, and shared by every timestamp formatter
        // call.
        val context = LocalContext.current
        Column(
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
            horizontalAlignment = Alignment.Start
        ) {
            // Each card's presentation depends on whether the entry's id is in the dashboard's
            // analyzed-id set, checked per entry.
            dashboard.recentHighSignificance.forEach { entry ->
                EntryCard(
                    entry = entry,
                    presentation = entryCardPresentation(entry, entry.id in dashboard.geminiAnalyzedEntryIds),
                    timestamp = formatEntryTimestamp(context, entry),
                    modifier = Modifier.fillMaxWidth(),
                    density = EntryCardDensity.Highlight
                )
            }
        }
    }
}

/**
 * Builds four metric cards (total, this week, average significance, average exact gap) and lays
 * them out in 4 columns on expanded widths or 2 otherwise.
 */
@Composable
private fun StatsMetrics(dashboard: StatsDashboard) {
    val dimensions = LocalSyncPointDimensions.current
    // A null exactTimeGapAverage, meaning no exact gap is available to average, shows the shared
    // no-value placeholder instead of a duration.
    val exactAverage = dashboard.exactTimeGapAverage?.let { compactDurationLabel(it) }
        ?: stringResource(R.string.metric_no_value)
    val metrics = listOf(
        StatsMetric(
            dashboard.totalCount.toString(),
            stringResource(R.string.metric_total_entries),
            ImageVector.vectorResource(R.drawable.ic_stats),
            stringResource(R.string.metric_all_time),
            SyncPointAccent.Violet
        ),
        StatsMetric(
            dashboard.thisWeekCount.toString(),
            stringResource(R.string.metric_this_week),
            ImageVector.vectorResource(R.drawable.ic_calendar),
            null,
            SyncPointAccent.Blue
        ),
        StatsMetric(
            dashboard.averageSignificance?.let {
                // Formats the average significance into a string resource; a null average falls
                // through to the unavailable text below.
                stringResource(R.string.stats_average_significance_value, it)
            } ?: stringResource(R.string.stats_significance_unavailable),
            stringResource(R.string.stats_average_significance),
            ImageVector.vectorResource(R.drawable.ic_star_filled),
            stringResource(R.string.stats_out_of_five).takeIf { dashboard.averageSignificance != null },
            SyncPointAccent.Rose
        ),
        StatsMetric(
            exactAverage,
            stringResource(R.string.stats_average_time_gap),
            ImageVector.vectorResource(R.drawable.ic_clock),
            stringResource(
                R.string.stats_exact_gap_coverage_short,
                dashboard.exactTimeGapIncludedCount,
                dashboard.exactTimeGapTotalCount
            ),
            SyncPointAccent.Blue
        )
    )
    // The column count comes from this card area's own width, not the whole screen's width,
    // because the constraints are measured here.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // With four metrics, 4 columns gives one row and 2 columns gives two rows of two.
        val maxColumns = if (maxWidth >= dimensions.expandedBreakpoint) 4 else 2
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
            maxItemsInEachRow = maxColumns
        ) {
            // weight(1f) inside FlowRow splits each row's width equally among the cards placed in
            // that row.
            metrics.forEach { metric ->
                MetricCard(
                    value = metric.value,
                    label = metric.label,
                    icon = metric.icon,
                    modifier = Modifier.weight(1f),
                    supportingText = metric.supporting,
                    accent = metric.accent
                )
            }
        }
    }
}

/**
 * Places two composables in a Row with equal weights when the width is at least compactBreakpoint;
 * below that, it stacks them in a Column. Both slots are invoked in either layout.
 */
@Composable
private fun ResponsiveChartPair(
    first: @Composable () -> Unit,
    second: @Composable () -> Unit
) {
    val dimensions = LocalSyncPointDimensions.current
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        if (maxWidth >= dimensions.compactBreakpoint) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
                verticalAlignment = Alignment.Top
            ) {
                // Each slot is wrapped in a weighted Box so the two cards get equal halves of the
                // width minus the lg gap, whatever their content.
                Box(Modifier.weight(1f)) { first() }
                Box(Modifier.weight(1f)) { second() }
            }
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
                horizontalAlignment = Alignment.Start
            ) {
                first()
                second()
            }
        }
    }
}

/**
 * Wraps a BarChart in an accented card with a header. Its default brush gives every bar the shared
 * bar brush unless the caller passes barBrushFor.
 */
@Composable
private fun BarChartCard(
    title: String,
    model: BarChartModel,
    labelFor: @Composable (String) -> String,
    accessibilitySummary: String,
    layout: BarChartLayout = BarChartLayout.Vertical,
    accent: SyncPointAccent? = null,
    barBrushFor: (String, Int) -> Brush = { _, _ -> SyncPointColors.barBrush }
) {
    val dimensions = LocalSyncPointDimensions.current
    // Labels are resolved here during composition because labelFor may call stringResource, which
    // BarChart's plain labelFor lambda cannot do. A duplicate key keeps the label from its last
    // occurrence.
    val labels = model.items.associate { it.key to labelFor(it.key) }
    SyncPointCard(modifier = Modifier.fillMaxWidth(), accent = accent) {
        Column(
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
            horizontalAlignment = Alignment.Start
        ) {
            SectionHeader(title)
            // The lambda is remembered against the label map, so BarChart receives the same
            // instance until the labels change. Keys missing from the map are shown as the raw
            // key.
            val currentLabelFor = remember(labels) {
                { key: String -> labels[key] ?: key }
            }
            // Values are truncated to whole numbers for display, so 2.9 shows as "2".
            BarChart(
                model = model,
                labelFor = currentLabelFor,
                valueLabelFor = { it.toInt().toString() },
                accessibilitySummary = accessibilitySummary,
                layout = layout,
                emptyLabel = stringResource(R.string.stats_no_data),
                barBrushFor = barBrushFor
            )
        }
    }
}

/**
 * Donut counterpart of BarChartCard. Its defaults are evaluated in composition, so the default
 * accessibility summary is formatted with this card's own title.
 */
@Composable
private fun DonutChartCard(
    title: String,
    model: DonutChartModel,
    labelFor: @Composable (String) -> String,
    centerLabel: String,
    accent: SyncPointAccent? = null,
    colorForSegment: (String, Int) -> Color = donutSegmentColor,
    centerSupportingLabel: String = stringResource(R.string.stats_entries),
    supportingText: String? = null,
    accessibilitySummary: String = stringResource(R.string.stats_donut_chart_summary, title)
) {
    val dimensions = LocalSyncPointDimensions.current
    // Each segment key is mapped to its label once per composition, the same way BarChartCard does
    // it.
    val labels = model.segments.associate { it.key to labelFor(it.key) }
    SyncPointCard(modifier = Modifier.fillMaxWidth(), accent = accent) {
        Column(
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
            horizontalAlignment = Alignment.Start
        ) {
            SectionHeader(title)
            // The optional explanation appears between the header and the chart only when a caller
            // supplies it.
            supportingText?.let {
                Text(
                    text = it,
                    color = SyncPointColors.textSecondary,
                    style = SyncPointTextStyles.supportingBody
                )
            }
            // Remembered for the same reason as in BarChartCard: DonutChart gets a stable
            // non-composable lambda with a raw-key fallback.
            val currentLabelFor = remember(labels) {
                { key: String -> labels[key] ?: key }
            }
            DonutChart(
                model = model,
                labelFor = currentLabelFor,
                valueLabelFor = { it.toInt().toString() },
                centerLabel = centerLabel,
                centerSupportingLabel = centerSupportingLabel,
                accessibilitySummary = accessibilitySummary,
                emptyLabel = stringResource(R.string.stats_no_data),
                colorForSegment = colorForSegment
            )
        }
    }
}

/**
 * Explains how many entries have an exact time gap, out of the total the exact-gap average could
 * draw on.
 */
@Composable
private fun ExactGapCoverage(dashboard: StatsDashboard) {
    val dimensions = LocalSyncPointDimensions.current
    SyncPointCard(modifier = Modifier.fillMaxWidth(), accent = SyncPointAccent.Blue) {
        Column(
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
            horizontalAlignment = Alignment.Start
        ) {
            SectionHeader(stringResource(R.string.stats_exact_gap_coverage))
            // The total count picks the plural form, and included and total fill the two format
            // arguments; with 3 of 10 entries covered, the form for 10 is used.
            Text(
                text = pluralStringResource(
                    R.plurals.stats_exact_gap_coverage_body,
                    dashboard.exactTimeGapTotalCount,
                    dashboard.exactTimeGapIncludedCount,
                    dashboard.exactTimeGapTotalCount
                ),
                color = SyncPointColors.textSecondary,
                style = SyncPointTextStyles.body
            )
        }
    }
}

/**
 * Maps a stored type key to its localized label. first() throws NoSuchElementException when no
 * SynchronicityType has that storageKey, so callers must pass known keys.
 */
@Composable
private fun typeKeyLabel(key: String): String {
    val type = SynchronicityType.entries.first { it.storageKey == key }
    return stringResource(type.typeLabelResource())
}

/**
 * Same lookup as typeKeyLabel, but over TimeGapCategory; an unknown key throws here too.
 */
@Composable
internal fun timeGapKeyLabel(key: String): String {
    val category = TimeGapCategory.entries.first { it.storageKey == key }
    return stringResource(category.timeGapLabelResource())
}

/**
 * Any key other than morning, afternoon or evening, including an unexpected one, is labelled as
 * night.
 */
@Composable
internal fun timeOfDayKeyLabel(key: String): String = stringResource(
    when (key) {
        "morning" -> R.string.stats_morning
        "afternoon" -> R.string.stats_afternoon
        "evening" -> R.string.stats_evening
        else -> R.string.stats_night
    }
)

/**
 * Keys are ISO day numbers as strings, which DayOfWeek.of accepts only from 1 (Monday) to 7
 * (Sunday). A non-numeric key makes toInt throw, and an out-of-range number makes of throw.
 */
@Composable
internal fun weekdayKeyLabel(key: String): String {
    // The Compose locale is turned into a java.util.Locale through its language tag, so the short
    // day name follows the current app locale; "1" gives "Mon" in English.
    val locale = Locale.forLanguageTag(androidx.compose.ui.text.intl.Locale.current.toLanguageTag())
    return DayOfWeek.of(key.toInt())
        .getDisplayName(java.time.format.TextStyle.SHORT, locale)
}
