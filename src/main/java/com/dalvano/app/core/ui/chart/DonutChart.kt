/*
 * Draws a donut chart with a legend in Jetpack Compose. DonutChart checks the accessibility
 * summary and reads the width and font scale. It then shows empty text, a side-by-side row or a
 * stacked column, and passes the same model and color lambda to Donut and DonutLegend, so each arc
 * matches its legend dot by segment key and index. Donut sizes each arc by the segment's share of
 * model.totalValue, going clockwise from the top, and can overlay centered labels. DonutLegend
 * lists a dot, a label and a formatted value for each segment.
 */
package com.dalvano.app.core.ui.chart

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign

import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles

/**
 * By default colorForSegment cycles through chartSeries by index: if chartSeries held five colors,
 * index 6 would get the color at index 1.
 */
@Composable
fun DonutChart(
    model: DonutChartModel,
    labelFor: (String) -> String,
    valueLabelFor: (Double) -> String,
    accessibilitySummary: String,
    modifier: Modifier = Modifier,
    centerLabel: String? = null,
    centerSupportingLabel: String? = null,
    emptyLabel: String,
    colorForSegment: (String, Int) -> Color = { _, index ->
        SyncPointColors.chartSeries[index % SyncPointColors.chartSeries.size]
    },
) {
    // Blank or empty summaries stop composition with IllegalArgumentException, because this text
    // becomes the chart's content description below.
    require(accessibilitySummary.isNotBlank()) { "Chart accessibility summary must not be blank" }

    val dimensions = LocalSyncPointDimensions.current
    // The user's text size multiplier, checked against 1.3 below, so large text falls back to the
    // stacked layout.
    val fontScale = LocalDensity.current.fontScale

    // BoxWithConstraints provides maxWidth, which the layout choice compares with
    // chartLegendStackBreakpoint.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .semantics {
                contentDescription = accessibilitySummary
                role = Role.Image
            },
    ) {
        when {
            // Only an empty list takes this branch. Segments that are present but all zero still
            // reach Donut, which then draws a plain grid ring.
            model.segments.isEmpty() -> {
                Text(
                    text = emptyLabel,
                    color = SyncPointColors.textSecondary,
                    style = SyncPointTextStyles.supportingBody,
                )
            }

            // Side-by-side layout only when wide enough and not using a large font scale.
            maxWidth >= dimensions.chartLegendStackBreakpoint && fontScale < 1.3f -> {
                // The donut keeps its fixed size, and the legend's weight(1f) gives it all the
                // remaining row width.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Donut(
                        model = model,
                        centerLabel = centerLabel,
                        centerSupportingLabel = centerSupportingLabel,
                        colorForSegment = colorForSegment,
                    )
                    DonutLegend(
                        model = model,
                        labelFor = labelFor,
                        valueLabelFor = valueLabelFor,
                        modifier = Modifier.weight(1f),
                        colorForSegment = colorForSegment,
                    )
                }
            }

            else -> {
                // The narrow or large-text fallback centers the donut above a legend that spans
                // the full width.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Donut(
                        model = model,
                        centerLabel = centerLabel,
                        centerSupportingLabel = centerSupportingLabel,
                        colorForSegment = colorForSegment,
                    )
                    DonutLegend(
                        model = model,
                        labelFor = labelFor,
                        valueLabelFor = valueLabelFor,
                        modifier = Modifier.fillMaxWidth(),
                        colorForSegment = colorForSegment,
                    )
                }
            }
        }
    }
}

@Composable
private fun Donut(
    model: DonutChartModel,
    centerLabel: String?,
    centerSupportingLabel: String?,
    colorForSegment: (String, Int) -> Color,
) {
    val dimensions = LocalSyncPointDimensions.current

    Box(
        modifier = Modifier.size(dimensions.chartDonutSize),
        contentAlignment = Alignment.Center,
    ) {
        // The canvas fills the Box, so chartDonutSize sets the diameter of the oval the arcs
        // follow. The stroke is centered on that oval.
        Canvas(modifier = Modifier.matchParentSize()) {
            // Butt caps end each arc exactly at its angle, so neighboring segments meet edge to
            // edge instead of spreading into each other.
            val stroke = Stroke(
                width = dimensions.chartDonutStrokeWidth.toPx(),
                cap = StrokeCap.Butt,
            )
            // A zero or negative total draws one full grid-colored ring and never reaches the
            // division by totalValue below.
            if (model.totalValue <= 0.0) {
                drawArc(
                    color = SyncPointColors.chartGrid,
                    startAngle = DONUT_START_ANGLE,
                    sweepAngle = FULL_CIRCLE_DEGREES,
                    useCenter = false,
                    style = stroke,
                )
            } else {
                // In Compose, 0 degrees points to 3 o'clock and positive angles run clockwise, so
                // -90 starts the first arc at 12 o'clock.
                var currentStartAngle = DONUT_START_ANGLE
                model.segments.forEachIndexed { index, segment ->
                    val sweepAngle = ((segment.value / model.totalValue) * FULL_CIRCLE_DEGREES).toFloat()
                    // Zero or negative sweeps draw nothing and do not advance the angle. The index
                    // still counts them, so later colors stay aligned with the legend.
                    if (sweepAngle > 0f) {
                        drawArc(
                            color = colorForSegment(segment.key, index),
                            startAngle = currentStartAngle,
                            sweepAngle = sweepAngle,
                            useCenter = false,
                            style = stroke,
                        )
                        currentStartAngle += sweepAngle
                    }
                }
            }
        }

        // Box stacks its children, so this column sits over the ring's center. It is left out when
        // both labels are null.
        if (centerLabel != null || centerSupportingLabel != null) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                if (centerLabel != null) {
                    Text(
                        text = centerLabel,
                        color = SyncPointColors.textPrimary,
                        textAlign = TextAlign.Center,
                        style = SyncPointTextStyles.cardTitle,
                    )
                }
                if (centerSupportingLabel != null) {
                    Text(
                        text = centerSupportingLabel,
                        color = SyncPointColors.textSecondary,
                        textAlign = TextAlign.Center,
                        style = SyncPointTextStyles.caption,
                    )
                }
            }
        }
    }
}

/**
 * Every segment gets a row here, including zero-valued ones that Donut leaves out of the ring.
 */
@Composable
private fun DonutLegend(
    model: DonutChartModel,
    labelFor: (String) -> String,
    valueLabelFor: (Double) -> String,
    modifier: Modifier = Modifier,
    colorForSegment: (String, Int) -> Color,
) {
    val dimensions = LocalSyncPointDimensions.current

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        model.segments.forEachIndexed { index, segment ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The dot uses the same color lambda and index as the arc, so the legend and the
                // ring match.
                Box(
                    modifier = Modifier
                        .size(dimensions.spacing.md)
                        .background(color = colorForSegment(segment.key, index), shape = CircleShape),
                )
                // weight(1f) lets the label take the free width, which pushes the value text to
                // the row's end.
                Text(
                    text = labelFor(segment.key),
                    modifier = Modifier.weight(1f),
                    color = SyncPointColors.textPrimary,
                    style = SyncPointTextStyles.caption,
                )
                // valueLabelFor gets the raw segment value, not its share of the total, so any
                // percentage formatting is up to the caller.
                Text(
                    text = valueLabelFor(segment.value),
                    color = SyncPointColors.textSecondary,
                    style = SyncPointTextStyles.caption,
                )
            }
        }
    }
}

/**
 * Used for both the empty ring and the first segment, so every drawing starts at the top.
 */
private const val DONUT_START_ANGLE = -90f

private const val FULL_CIRCLE_DEGREES = 360f
