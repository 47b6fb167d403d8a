/*
 * Builds the timeline screen as one lazy column: a brand block, the page heading, and then a body
 * chosen from TimelineUiState, which is either loading placeholders, an error with a retry action,
 * an empty state, or date sections with their entries. The available width picks one of three
 * horizontal paddings, and the column is capped at a maximum width and centred. Each section
 * heading sits in TimelineRailCell, which draws a vertical rail line. TimelineSectionHeading draws
 * its marker circle from the same gutter width and inset, so the marker lands on that line. The
 * onAdd and onRetry callbacks are only passed through to the empty and error states.
 */
package com.dalvano.app.feature.timeline

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalvano.app.R
import com.dalvano.app.core.designsystem.component.SyncPointLogo
import com.dalvano.app.core.designsystem.theme.SyncPointDimensions
import com.dalvano.app.core.model.SynchronicityEntry
import com.dalvano.app.core.ui.TimelineEntryItem
import com.dalvano.app.core.ui.TimelineEntryPresentation
import com.dalvano.app.core.ui.entryCardPresentation
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointAccent
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles
import com.dalvano.app.core.ui.EmptyState
import com.dalvano.app.core.ui.ErrorState
import com.dalvano.app.core.ui.formatEntryDate
import com.dalvano.app.core.ui.timelineRailSide
import com.dalvano.app.core.ui.timelineRailX

/**
 * Chooses the list items from the state, and passes onAdd and onRetry on to the empty and error
 * states. Every item gets an explicit key, and keys must be unique across the whole LazyColumn,
 * headers and entries together.
 */
@Composable
fun TimelineScreen(
    state: TimelineUiState,
    onAdd: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val dimensions = LocalSyncPointDimensions.current
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // The tiers are checked from widest down, and the comparisons are inclusive. A width
        // exactly equal to compactBreakpoint gets mediumScreenPadding, and only widths below
        // compactBreakpoint get compactScreenPadding.
        val horizontalPadding = if (maxWidth >= dimensions.expandedBreakpoint) {
            dimensions.expandedScreenPadding
        } else if (maxWidth >= dimensions.compactBreakpoint) {
            dimensions.mediumScreenPadding
        } else {
            dimensions.compactScreenPadding
        }

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // widthIn comes before fillMaxWidth, so the column fills the screen only up to
            // homeTimelineMaxWidth. On wider screens the surrounding Box's TopCenter alignment
            // centres it.
            LazyColumn(
                modifier = Modifier
                    .widthIn(max = dimensions.homeTimelineMaxWidth)
                    .fillMaxWidth(),
                contentPadding = PaddingValues(
                    horizontal = horizontalPadding,
                    vertical = dimensions.spacing.xxl,
                ),
                verticalArrangement = Arrangement.Top,
            ) {
                // These fixed keys let the header rows keep their identity and scroll position
                // when the body below switches between loading, error and content.
                item(key = "timeline-brand") {
                    SyncPointBrandBlock(logoSize = 56.dp)
                }
                item(key = "timeline-brand-gap") {
                    Spacer(Modifier.height(dimensions.spacing.xxl))
                }
                item(key = "timeline-title") {
                    TimelinePageHeading()
                }
                item(key = "timeline-content-gap") {
                    Spacer(Modifier.height(dimensions.spacing.xxl))
                }
                // Each branch adds its own items after the shared header rows, so the brand and
                // heading stay in place whichever state is shown.
                when (state) {
                    TimelineUiState.Loading -> {
                        // The whole loading skeleton is one item, so it scrolls and is replaced as
                        // a single unit when the state changes.
                        item(key = "timeline-loading") {
                            Column(
                                verticalArrangement = Arrangement.spacedBy(LocalSyncPointDimensions.current.spacing.md),
                            ) {
                                // Draws three identical placeholder cards, each with a wider
                                // primary bar and a secondary bar. The bar sizes come from the
                                // dimensions theme, not from real content.
                                repeat(3) {
                                    Card(
                                        colors = CardDefaults.cardColors(
                                            containerColor = SyncPointColors.surfaceSubtle,
                                        ),
                                        shape = RoundedCornerShape(LocalSyncPointDimensions.current.radii.sm),
                                        border = BorderStroke(
                                            LocalSyncPointDimensions.current.outlineWidth,
                                            SyncPointColors.borderSubtle,
                                        ),
                                    ) {
                                        Column(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(LocalSyncPointDimensions.current.spacing.lg),
                                            verticalArrangement = Arrangement.spacedBy(LocalSyncPointDimensions.current.spacing.sm),
                                        ) {
                                            Box(
                                                modifier = Modifier
                                                    .width(LocalSyncPointDimensions.current.loadingPlaceholderPrimaryWidth)
                                                    .height(LocalSyncPointDimensions.current.loadingPlaceholderPrimaryHeight)
                                                    .background(
                                                        SyncPointColors.loadingPlaceholder,
                                                        RoundedCornerShape(LocalSyncPointDimensions.current.spacing.xs),
                                                    ),
                                            )
                                            Box(
                                                modifier = Modifier
                                                    .width(LocalSyncPointDimensions.current.loadingPlaceholderSecondaryWidth)
                                                    .height(LocalSyncPointDimensions.current.loadingPlaceholderSecondaryHeight)
                                                    .background(
                                                        SyncPointColors.loadingPlaceholder,
                                                        RoundedCornerShape(LocalSyncPointDimensions.current.spacing.xs),
                                                    ),
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Error carries no data, so the message comes entirely from string resources,
                    // and the button calls onRetry.
                    TimelineUiState.Error -> {
                        item(key = "timeline-error") {
                            ErrorState(
                                icon = ImageVector.vectorResource(R.drawable.ic_warning),
                                title = stringResource(R.string.entries_error_title),
                                body = stringResource(R.string.entries_error_body),
                                actionLabel = stringResource(R.string.retry),
                                onAction = onRetry,
                            )
                        }
                    }
                    is TimelineUiState.Content -> {
                        // A Content state with no sections shows the empty state, whose action
                        // calls onAdd to start a new entry.
                        if (state.sections.isEmpty()) {
                            item(key = "timeline-empty") {
                                EmptyState(
                                    icon = ImageVector.vectorResource(R.drawable.ic_calendar),
                                    title = stringResource(R.string.timeline_empty_title),
                                    body = stringResource(R.string.timeline_empty_body),
                                    actionLabel = stringResource(R.string.navigation_new_entry),
                                    onAction = onAdd,
                                    accent = SyncPointAccent.Blue,
                                )
                            }
                        } else {
                            // Each section adds one heading item followed by one item per entry.
                            // The heading key is built from the section's first entry id, so every
                            // section must hold at least one entry: first() throws on an empty
                            // list.
                            state.sections.forEachIndexed { sectionIndex, section ->
                                item(key = "timeline-section-${section.entries.first().id}") {
                                    // Only the heading of section 0 is marked first, which starts
                                    // its rail line below the top of the cell instead of at the
                                    // very top.
                                    TimelineRailCell(isFirst = sectionIndex == 0) {
                                        // Only sections after the first get extra top spacing,
                                        // because the timeline-content-gap spacer already comes before them.
                                        TimelineSectionHeading(section, addTopSpacing = sectionIndex > 0)
                                    }
                                }
                                // Entries are keyed by their own id, so the same entry id
                                // appearing in two sections would give the lazy list a duplicate
                                // key.
                                val entries = section.entries
                                itemsIndexed(
                                    items = entries,
                                    key = { _, entry -> entry.id },
                                ) { _, entry ->
                                    TimelineSectionEntry(
                                        entry = entry,
                                        state = state,
                                        section = section,
                                        dimensions = dimensions,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Only the title is marked as a semantics heading; the subtitle stays plain body text beneath it.
 */
@Composable
internal fun TimelinePageHeading() {
    val dimensions = LocalSyncPointDimensions.current
    Column(
        verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.navigation_timeline),
            modifier = Modifier.semantics { heading() },
            color = SyncPointColors.textPrimary,
            style = SyncPointTextStyles.screenTitle,
        )
        Text(
            text = stringResource(R.string.timeline_subtitle),
            color = SyncPointColors.textSecondary,
            style = SyncPointTextStyles.body,
        )
    }
}

/**
 * Wraps content in a full-width box and draws the timeline rail behind it. The content is laid out
 * over the line and does not move it.
 */
@Composable
internal fun TimelineRailCell(
    isFirst: Boolean = false,
    content: @Composable () -> Unit,
) {
    val dimensions = LocalSyncPointDimensions.current
    val layoutDirection = LocalLayoutDirection.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .semantics {
                // Records which side the rail is on as a semantics value: "left" for left-to-right
                // layouts and "right" otherwise. It is derived from the same layout direction that
                // timelineRailX receives.
                timelineRailSide =
                    if (layoutDirection == LayoutDirection.Ltr) "left" else "right"
            }
            .drawBehind {
                // The gutter width and xs inset given here are the same values the section marker
                // uses to place itself in TimelineSectionHeading. Changing one without the other can move the marker
                // off the rail.
                val lineX = timelineRailX(
                    layoutDirection = layoutDirection,
                    totalWidth = size.width,
                    gutterWidth = dimensions.timelineGutterWidth.toPx(),
                    inset = dimensions.spacing.xs.toPx(),
                )
                // For the first cell the line starts md below the top, so the rail does not poke
                // above the first heading. Every other cell starts at 0, so its line reaches the
                // cell's top edge.
                val topInset = if (isFirst) dimensions.spacing.md.toPx() else 0f
                // The line runs from topInset down to the full cell height at the x position
                // computed above, with a stroke width taken from the dimensions theme.
                drawLine(
                    color = SyncPointColors.timelineRail,
                    start = Offset(x = lineX, y = topInset),
                    end = Offset(x = lineX, y = size.height),
                    strokeWidth = dimensions.timelineRailStrokeWidth.toPx(),
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

/**
 * Lays out a row with a gutter that holds the rail marker, the section's date, and a divider that
 * fills the rest of the width. The top padding is added only when the caller asks for it.
 */
@Composable
private fun TimelineSectionHeading(
    section: TimelineSection,
    addTopSpacing: Boolean,
) {
    val dimensions = LocalSyncPointDimensions.current
    val context = LocalContext.current
    val layoutDirection = LocalLayoutDirection.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                top = if (addTopSpacing) dimensions.spacing.xxl else 0.dp,
                bottom = dimensions.spacing.lg,
            ),
        horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spacer reserves exactly timelineGutterWidth and is at least xxl tall. It draws
        // nothing itself, only the marker behind it.
        Spacer(
            modifier = Modifier
                .width(dimensions.timelineGutterWidth)
                .heightIn(min = dimensions.spacing.xxl)
                .drawBehind {
                    // The marker sits xs in from the gutter's inner edge. For example, with a 24px
                    // gutter and a 4px inset, it is at x = 20 in left-to-right layouts and at x =
                    // 4 in right-to-left layouts.
                    val markerX = if (layoutDirection == LayoutDirection.Ltr) {
                        size.width - dimensions.spacing.xs.toPx()
                    } else {
                        dimensions.spacing.xs.toPx()
                    }
                    // The radius is half of timelineRailMarkerSize, and the centre is halfway down
                    // the spacer. This lines the marker up vertically with the date text, because
                    // the row centres its children.
                    drawCircle(
                        color = SyncPointColors.accentBlue,
                        radius = dimensions.timelineRailMarkerSize.toPx() / 2f,
                        center = Offset(
                            x = markerX,
                            y = size.height / 2f,
                        ),
                    )
                },
        )
        // The date is formatted by formatEntryDate using the composition's Context. The result
        // reads the way the shared formatter renders it for this locale.
        Text(
            text = formatEntryDate(context, section.localDate),
            modifier = Modifier.semantics { heading() },
            color = SyncPointColors.textPrimary,
            style = SyncPointTextStyles.label,
        )
        // weight(1f) gives the divider whatever width is left after the gutter, the spacing and
        // the date text.
        HorizontalDivider(
            modifier = Modifier.weight(1f),
            color = SyncPointColors.divider,
        )
    }
}

/** The logo beside the app name, as on the brand header. */
@Composable
private fun SyncPointBrandBlock(logoSize: Dp) {
    // The caller sets the logo size, which is 56.dp in TimelineScreen. The gap between logo and
    // name comes from the theme's md spacing.
    val dimensions = LocalSyncPointDimensions.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
    ) {
        SyncPointLogo(size = logoSize)
        Text(
            text = stringResource(R.string.app_name),
            style = SyncPointTextStyles.brand,
            color = SyncPointColors.textPrimary,
        )
    }
}

/** An entry on the rail; the section heading already shows its date, so only the time is given. */
@Composable
private fun TimelineSectionEntry(
    entry: SynchronicityEntry,
    state: TimelineUiState.Content,
    section: TimelineSection,
    dimensions: SyncPointDimensions,
) {
    // The entry's stored zone id is parsed, and the device's default zone is used instead if
    // parsing throws. For example, an unknown region id makes ZoneId.of throw, so the time is
    // shown in the system zone.
    val zone = runCatching { ZoneId.of(entry.eventZoneId) }.getOrDefault(ZoneId.systemDefault())
    // Formats only the time, in the localized SHORT style for the formatter's default locale. In
    // US English that would look like "3:05 PM".
    val time = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).format(entry.eventAt.atZone(zone))
    // dateLabel is null and only timeLabel is set. The card's presentation depends on whether the
    // entry id is in geminiAnalyzedEntryIds, and the bottom padding spaces consecutive entries by
    // md.
    TimelineEntryItem(
        entry = entry,
        presentation = entryCardPresentation(entry, entry.id in state.geminiAnalyzedEntryIds),
        timeline = TimelineEntryPresentation(dateLabel = null, timeLabel = time),
        modifier = Modifier.padding(bottom = dimensions.spacing.md),
    )
}
