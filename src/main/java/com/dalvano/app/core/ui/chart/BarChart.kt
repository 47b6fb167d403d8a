/*
 * Draws a bar chart with Compose, either as vertical columns or as horizontal tracks. BarChart
 * reads the width it is given, works out one cell width per item and measures every label against
 * it; when a requested vertical chart has labels that would overflow, or the font scale is 1.3 or
 * more, it draws horizontal bars instead. The outer column carries the caller's summary plus two
 * custom semantics properties recording the layout actually used and the side bars fill from. Both
 * bar renderers scale each value through normalizedFraction against model.maximumValue, and
 * horizontalBarLeft mirrors the fill for right-to-left layouts.
 */
package com.dalvano.app.core.ui.chart

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles
import java.util.Locale

/**
 * Exposes the layout the chart resolved to.
 */
internal val BarChartResolvedLayoutKey = SemanticsPropertyKey<String>("Bar chart resolved layout")

/**
 * Stored through the semantics key; BarChart writes the lowercase layout name here, such as
 * "vertical" or "horizontal".
 */
internal var SemanticsPropertyReceiver.barChartResolvedLayout by BarChartResolvedLayoutKey

/**
 * Exposes the side the bars grow from without adding a visible hint.
 */
internal val BarChartFillOriginKey = SemanticsPropertyKey<String>("Bar chart fill origin")

/**
 * BarChart sets "left" for left-to-right layouts and "right" otherwise, matching where
 * horizontalBarLeft anchors the fill.
 */
internal var SemanticsPropertyReceiver.barChartFillOrigin by BarChartFillOriginKey

/**
 * A bar chart that preserves caller order and exposes an equivalent summary.
 */
@Composable
fun BarChart(
    model: BarChartModel,
    labelFor: (String) -> String,
    valueLabelFor: (Double) -> String,
    accessibilitySummary: String,
    modifier: Modifier = Modifier,
    layout: BarChartLayout = BarChartLayout.Vertical,
    emptyLabel: String,
    barBrushFor: (String, Int) -> Brush = { _, _ -> SyncPointColors.barBrush },
) {
    // A blank or whitespace-only summary throws IllegalArgumentException during composition,
    // because the summary becomes the chart's whole content description.
    require(accessibilitySummary.isNotBlank()) { "Chart accessibility summary must not be blank" }

    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val dimensions = LocalSyncPointDimensions.current
    val textMeasurer = rememberTextMeasurer()

    // fillMaxWidth makes maxWidth equal the full width the parent offers, and that width drives
    // the cell-width and label-fit decision.
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // Resolve from the available chart width.
        val verticalCellWidth =
            if (model.items.isEmpty()) {
                // verticalBarItemWidth requires at least one item, so an empty model skips it and
                // uses the maximum bar width; no labels are measured in that case anyway.
                dimensions.chartBarMaximumWidth
            } else {
                verticalBarItemWidth(maxWidth, model.items.size, dimensions)
            }
        // Labels are built here only to measure them; VerticalBars and HorizontalBars call
        // labelFor again when drawing.
        val labels = model.items.map { item -> labelFor(item.key) }
        // False as soon as any single label overflows its cell in caption style within two lines;
        // an empty label list counts as fitting.
        val labelsFit = labelsFitVerticalCells(labels, verticalCellWidth, textMeasurer, density)
        // Only a requested Vertical layout can switch. For example, a font scale of 1.3 forces
        // Horizontal even when every label fits, while a requested Horizontal layout always stays
        // horizontal.
        val resolvedLayout =
            if (layout == BarChartLayout.Vertical && (density.fontScale >= 1.3f || !labelsFit)) {
                BarChartLayout.Horizontal
            } else {
                layout
            }

        Column(
            modifier =
                Modifier.fillMaxWidth().semantics {
                    contentDescription = accessibilitySummary
                    role = Role.Image
                    // Locale.ROOT keeps the lowercase value the same on every device, since
                    // locale-sensitive lowercasing can turn "I" into a dotless i.
                    barChartResolvedLayout = resolvedLayout.name.lowercase(Locale.ROOT)
                    barChartFillOrigin = if (layoutDirection == LayoutDirection.Ltr) "left" else "right"
                },
        ) {
            // An empty model shows only the empty label, so neither bar renderer ever receives
            // zero items.
            if (model.items.isEmpty()) {
                Text(
                    text = emptyLabel,
                    color = SyncPointColors.textSecondary,
                    style = SyncPointTextStyles.supportingBody,
                )
            } else if (resolvedLayout == BarChartLayout.Vertical) {
                VerticalBars(model, labelFor, valueLabelFor, barBrushFor)
            } else {
                HorizontalBars(model, labelFor, valueLabelFor, barBrushFor)
            }
        }
    }
}

/**
 * Recomputes the cell width from its own constraints instead of taking the value BarChart measured
 * labels against.
 */
@Composable
private fun VerticalBars(
    model: BarChartModel,
    labelFor: (String) -> String,
    valueLabelFor: (Double) -> String,
    barBrushFor: (String, Int) -> Brush,
) {
    val dimensions = LocalSyncPointDimensions.current
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // The minimum-width clamp can make the row wider than the screen. With, say, a 40dp
        // minimum, 8dp gaps, 10 items and 300dp available, each cell is 40dp and the row is 472dp
        // wide, which is why the row scrolls horizontally.
        val itemWidth = verticalBarItemWidth(maxWidth, model.items.size, dimensions)
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
            horizontalArrangement =
                Arrangement.spacedBy(
                    dimensions.spacing.sm,
                    Alignment.CenterHorizontally,
                ),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Each cell stacks the value label, the bar area and the key label, with items kept in
            // model order.
            model.items.forEachIndexed { index, item ->
                Column(
                    modifier = Modifier.width(itemWidth),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xs),
                ) {
                    Text(
                        text = valueLabelFor(item.value),
                        color = SyncPointColors.onPrimaryContainer,
                        textAlign = TextAlign.Center,
                        style = SyncPointTextStyles.label,
                    )
                    Canvas(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .height(dimensions.chartBarAreaHeight),
                    ) {
                        val radius = dimensions.spacing.xs.toPx()
                        // The full-height grid track is drawn first so the bar paints over it.
                        drawRoundRect(
                            color = SyncPointColors.chartGrid,
                            cornerRadius = CornerRadius(radius),
                        )
                        // A fraction of zero, from a zero or negative value or a non-positive
                        // maximum, leaves only the track visible.
                        val fraction = normalizedFraction(item.value, model.maximumValue)
                        if (fraction > 0f) {
                            // Bars grow up from the bottom. With a 200px area and a fraction of
                            // 0.25, barTop is 150px and the bar is 50px tall.
                            val barTop = size.height * (1f - fraction)
                            drawRoundRect(
                                brush = barBrushFor(item.key, index),
                                topLeft = Offset(0f, barTop),
                                size = Size(size.width, size.height - barTop),
                                cornerRadius = CornerRadius(radius),
                            )
                        }
                    }
                    // Uses the same two-line limit and caption style that labelsFitVerticalCells
                    // measured with, so the fit decision matches what is drawn.
                    Text(
                        text = labelFor(item.key),
                        color = SyncPointColors.textSecondary,
                        textAlign = TextAlign.Center,
                        maxLines = VERTICAL_LABEL_MAX_LINES,
                        style = SyncPointTextStyles.caption,
                    )
                }
            }
        }
    }
}

/**
 * Lays out one block per item: a row with the label and the value, then a full-width track whose
 * fill length is the value's share of the maximum.
 */
@Composable
private fun HorizontalBars(
    model: BarChartModel,
    labelFor: (String) -> String,
    valueLabelFor: (Double) -> String,
    barBrushFor: (String, Int) -> Brush,
) {
    val dimensions = LocalSyncPointDimensions.current
    val layoutDirection = LocalLayoutDirection.current
    Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md)) {
        model.items.forEachIndexed { index, item ->
            Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xs)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The weight gives the label all the space the value label leaves, pushing the
                    // value to the end of the row.
                    Text(
                        text = labelFor(item.key),
                        modifier = Modifier.weight(1f),
                        color = SyncPointColors.textPrimary,
                        style = SyncPointTextStyles.label,
                    )
                    Text(
                        text = valueLabelFor(item.value),
                        color = SyncPointColors.textSecondary,
                        style = SyncPointTextStyles.label,
                    )
                }
                Canvas(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(dimensions.chartHorizontalTrackHeight),
                ) {
                    // A radius of half the track height gives the track and the fill fully rounded
                    // ends.
                    val radius = size.height / 2f
                    drawRoundRect(
                        color = SyncPointColors.chartGrid,
                        cornerRadius = CornerRadius(radius),
                    )
                    val fraction = normalizedFraction(item.value, model.maximumValue)
                    if (fraction > 0f) {
                        // With a 300px track and a fraction of 0.4, the fill is 120px wide; in a
                        // right-to-left layout it starts at 180px so it ends at the right edge.
                        val fillWidth = size.width * fraction
                        val fillLeft =
                            horizontalBarLeft(
                                layoutDirection = layoutDirection,
                                width = size.width,
                                fillWidth = fillWidth,
                            )
                        drawRoundRect(
                            brush = barBrushFor(item.key, index),
                            topLeft = Offset(fillLeft, 0f),
                            size = Size(fillWidth, size.height),
                            cornerRadius = CornerRadius(radius),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Divides value by the maximum and clamps the result to 0..1, so 30 of 120 gives 0.25, values
 * above the maximum fill the whole bar and negative values draw nothing. A non-positive maximum
 * returns 0 before any division.
 */
private fun normalizedFraction(
    value: Double,
    maximumValue: Double,
): Float =
    if (maximumValue <= 0.0) 0f else (value / maximumValue).toFloat().coerceIn(0f, 1f)

/**
 * Splits the width left after the (itemCount - 1) small gaps equally. For example, 328dp with 4
 * items and 8dp gaps gives 76dp, which is then raised to the minimum and capped at the maximum;
 * because the cap is applied last, the maximum wins if it is below the minimum.
 */
private fun verticalBarItemWidth(
    availableWidth: Dp,
    itemCount: Int,
    dimensions: SyncPointDimensions,
): Dp {
    require(itemCount > 0) { "Vertical bar charts require at least one item" }
    val availableItemWidth =
        (availableWidth - (dimensions.spacing.sm * (itemCount - 1))) / itemCount
    return maxOf(
        dimensions.chartBarMinimumWidth,
        availableItemWidth,
    ).coerceAtMost(dimensions.chartBarMaximumWidth)
}

/**
 * Rounds the cell width to whole pixels, then measures each label with at most two lines.
 * hasVisualOverflow is true when the text needs more lines or more width than that, and any one
 * such label fails the check.
 */
private fun labelsFitVerticalCells(
    labels: List<String>,
    cellWidth: Dp,
    textMeasurer: TextMeasurer,
    density: Density,
): Boolean {
    val maximumWidth = with(density) { cellWidth.roundToPx() }
    return labels.none { label ->
        val measured =
            textMeasurer.measure(
                text = label,
                style = SyncPointTextStyles.caption,
                maxLines = VERTICAL_LABEL_MAX_LINES,
                constraints = Constraints(maxWidth = maximumWidth),
            )
        measured.hasVisualOverflow
    }
}

/**
 * Shared by label measurement and vertical rendering so both apply the same line limit.
 */
private const val VERTICAL_LABEL_MAX_LINES = 2

/**
 * Returns the x offset of a fill of width fillWidth: 0 for left-to-right, so the fill grows from
 * the left, otherwise width minus fillWidth, so it grows from the right.
 */
internal fun horizontalBarLeft(
    layoutDirection: LayoutDirection,
    width: Float,
    fillWidth: Float,
    ): Float = if (layoutDirection == LayoutDirection.Ltr) 0f else width - fillWidth
