/*
 * Renders a synchronicity entry as a themed card in three densities: Summary, Highlight and
 * Timeline. EntryCard and TimelineEntryItem are the public entry points, and both delegate to
 * EntryCardBody. EntryCard rejects the Timeline density. TimelineEntryItem puts a date/time gutter
 * in a Row, then draws a vertical rail and an accent marker behind that Row at the x position
 * returned by timelineRailX. The card body, heading and icon all take their colours from the
 * accent in presentation.categoryIcon, which the two entryCardIconFor overloads build. The
 * Highlight density is the exception and always uses the Rose accent.
 */
package com.dalvano.app.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection

import com.dalvano.app.R
import com.dalvano.app.core.designsystem.component.SyncPointCard
import com.dalvano.app.core.designsystem.theme.LocalSyncPointComponentShapes
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointAccent
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles
import com.dalvano.app.core.designsystem.theme.colors
import com.dalvano.app.core.model.SynchronicityEntry
import com.dalvano.app.core.model.SynchronicitySource
import com.dalvano.app.core.model.SynchronicityType

/**
 * Test tag on the category icon container; it is applied in every density because EntryIcon is
 * always part of the heading.
 */
const val ENTRY_CATEGORY_ICON_TEST_TAG = "entry-category-icon"
/**
 * Test tag on the analysis marker icon, which is present only when the presentation's analysis
 * flag is true.
 */
const val GEMINI_MARKER_TEST_TAG = "gemini-analysis-marker"

/**
 * Custom semantics key whose value is "left" or "right"; TimelineEntryItem sets it only when the
 * rail is drawn.
 */
val TimelineRailSideKey = SemanticsPropertyKey<String>("Timeline rail side")

/**
 * Extension property that reads and writes TimelineRailSideKey inside a semantics block, so the
 * rail side can be found in the semantics tree.
 */
var SemanticsPropertyReceiver.timelineRailSide by TimelineRailSideKey

/** Resolves the badge icon and stable semantic accent for an event type. */
fun entryCardIconFor(type: SynchronicityType): EntryCardIcon = when (type) {
    // Each type maps to the key with the same name; the accent comes from the type itself rather
    // than from the key.
    SynchronicityType.Word -> EntryCardIcon(EntryCardIconKey.Word, type.semanticAccentFor())
    SynchronicityType.Number -> EntryCardIcon(EntryCardIconKey.Number, type.semanticAccentFor())
    SynchronicityType.Person -> EntryCardIcon(EntryCardIconKey.Person, type.semanticAccentFor())
    SynchronicityType.Thought -> EntryCardIcon(EntryCardIconKey.Thought, type.semanticAccentFor())
    SynchronicityType.Event -> EntryCardIcon(EntryCardIconKey.Event, type.semanticAccentFor())
    SynchronicityType.Media -> EntryCardIcon(EntryCardIconKey.Media, type.semanticAccentFor())
    SynchronicityType.Place -> EntryCardIcon(EntryCardIconKey.Place, type.semanticAccentFor())
    SynchronicityType.Other -> EntryCardIcon(EntryCardIconKey.Other, type.semanticAccentFor())
}

/** Resolves the badge icon and stable semantic accent for the witness source. */
fun entryCardIconFor(source: SynchronicitySource): EntryCardIcon = when (source) {
    // Source keys are not all distinct from type keys: Thought and Other reuse the type keys, and
    // entryIconVector also draws some source keys with type drawables.
    SynchronicitySource.Tv -> EntryCardIcon(EntryCardIconKey.Television, source.semanticAccentFor())
    SynchronicitySource.Conversation -> EntryCardIcon(EntryCardIconKey.Conversation, source.semanticAccentFor())
    SynchronicitySource.Radio -> EntryCardIcon(EntryCardIconKey.Radio, source.semanticAccentFor())
    SynchronicitySource.Internet -> EntryCardIcon(EntryCardIconKey.Internet, source.semanticAccentFor())
    SynchronicitySource.Book -> EntryCardIcon(EntryCardIconKey.Book, source.semanticAccentFor())
    SynchronicitySource.Music -> EntryCardIcon(EntryCardIconKey.Music, source.semanticAccentFor())
    SynchronicitySource.PhysicalWorld -> EntryCardIcon(EntryCardIconKey.PhysicalWorld, source.semanticAccentFor())
    SynchronicitySource.Thought -> EntryCardIcon(EntryCardIconKey.Thought, source.semanticAccentFor())
    SynchronicitySource.Other -> EntryCardIcon(EntryCardIconKey.Other, source.semanticAccentFor())
}

/** Summary and Highlight entry cards. Timeline callers must use [TimelineEntryItem]. */
@Composable
fun EntryCard(
    entry: SynchronicityEntry,
    presentation: EntryCardPresentation,
    timestamp: String,
    modifier: Modifier = Modifier,
    density: EntryCardDensity = EntryCardDensity.Summary,
) {
    // The check runs during composition, so passing Timeline throws IllegalArgumentException
    // instead of drawing a card with no gutter.
    require(density != EntryCardDensity.Timeline) {
        "Use TimelineEntryItem so date/time remain in the external timeline gutter"
    }

    // Summary and Highlight both pass the caller's timestamp through, so it appears in the footer
    // row of the card.
    EntryCardBody(entry, presentation, timestamp, density, modifier)
}

/**
 * Lays out a timeline row: the gutter first, then a Timeline-density card that takes the remaining
 * width. The rail and marker are painted behind the whole row. With drawRail false, only the
 * marker circle is drawn, and the rail-side semantics property is left out.
 */
@Composable
fun TimelineEntryItem(
    entry: SynchronicityEntry,
    presentation: EntryCardPresentation,
    timeline: TimelineEntryPresentation,
    modifier: Modifier = Modifier,
    drawRail: Boolean = true,
) {
    val dimensions = LocalSyncPointDimensions.current
    val layoutDirection = LocalLayoutDirection.current
    // The marker size is a diameter; drawCircle needs a radius, so it is halved here and converted
    // to pixels inside the draw scope.
    val markerRadius = dimensions.timelineRailMarkerSize / 2
    // The marker uses the same category accent as the card border, so the dot on the rail matches
    // the card next to it.
    val markerColor = presentation.categoryIcon.accent.colors().accent
    val rootModifier = modifier
        .fillMaxWidth()
        .then(
            if (drawRail) Modifier.semantics(mergeDescendants = false) {
                // The semantics side follows layout direction because the Row puts the gutter at
                // the start edge, which is the right edge in RTL.
                timelineRailSide =
                    if (layoutDirection == LayoutDirection.Ltr) "left" else "right"
            } else Modifier,
        )
        .drawBehind {
            // Pixel values are computed inside drawBehind, where the density receiver is available
            // and size reflects the measured row.
            val gutterWidth = dimensions.timelineGutterWidth.toPx()
            // Example: with gutterWidth 72px, inset 4px and totalWidth 400px, the spine is at 68px
            // in LTR and at 332px in RTL.
            val spine = timelineRailX(
                layoutDirection = layoutDirection,
                totalWidth = size.width,
                gutterWidth = gutterWidth,
                inset = dimensions.spacing.xs.toPx(),
            )
            // The line covers the full height of this row, so the rail looks continuous when the
            // rows are stacked vertically.
            if (drawRail) drawLine(
                color = SyncPointColors.timelineRail,
                start = Offset(spine, 0f),
                end = Offset(spine, size.height),
                strokeWidth = dimensions.timelineRailStrokeWidth.toPx(),
            )
            // The marker is drawn even when the rail is off. Its vertical centre is fixed at the
            // xxl spacing value, whatever the height of the card.
            drawCircle(
                color = markerColor,
                radius = markerRadius.toPx(),
                center = Offset(spine, dimensions.spacing.xxl.toPx()),
            )
        }

    // Top alignment keeps the gutter labels level with the top of the card, near the marker.
    Row(
        modifier = rootModifier,
        horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        // The gutter width here must be the same dimension the draw block uses, or the rail would
        // not line up with the gutter edge.
        TimelineGutter(
            timeline = timeline,
            modifier = Modifier.width(dimensions.timelineGutterWidth),
        )
        // A null timestamp tells the body to leave the footer text out, because the gutter already
        // shows the time.
        EntryCardBody(
            entry = entry,
            presentation = presentation,
            timestamp = null,
            density = EntryCardDensity.Timeline,
            modifier = Modifier.weight(1f),
        )
    }
}

/** Date and time labels shown in the gutter beside a timeline card. */
@Composable
private fun TimelineGutter(
    timeline: TimelineEntryPresentation,
    modifier: Modifier = Modifier,
) {
    val dimensions = LocalSyncPointDimensions.current

    Column(
        modifier = modifier.padding(end = dimensions.spacing.md),
        verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xs),
        horizontalAlignment = Alignment.End,
    ) {
        // The date label is optional; when it is null, only the time is shown in the gutter.
        timeline.dateLabel?.let { dateLabel ->
            Text(
                text = dateLabel,
                style = SyncPointTextStyles.caption,
                color = SyncPointColors.textMuted,
                textAlign = TextAlign.End,
            )
        }
        // End alignment pushes both labels toward the card side of the gutter, next to the rail.
        Text(
            text = timeline.timeLabel,
            style = SyncPointTextStyles.label,
            color = SyncPointColors.functionalBlue,
            textAlign = TextAlign.End,
        )
    }
}

/**
 * Shared card layout for all three densities. The density decides the padding, accent, glow, which
 * detail block is shown, and whether tags are shown. The timestamp decides whether the footer
 * shows text or only a spacer.
 */
@Composable
private fun EntryCardBody(
    entry: SynchronicityEntry,
    presentation: EntryCardPresentation,
    timestamp: String?,
    density: EntryCardDensity,
    modifier: Modifier = Modifier,
) {
    val dimensions = LocalSyncPointDimensions.current
    // Highlight uses the denser padding; Summary and Timeline share the standard padding.
    val contentPadding = if (density == EntryCardDensity.Highlight) {
        PaddingValues(dimensions.denseCardPadding)
    } else {
        PaddingValues(dimensions.standardCardPadding)
    }
    // Highlight cards ignore the category accent and always use Rose, with glow turned on just
    // below.
    val cardAccent = if (density == EntryCardDensity.Highlight) {
        SyncPointAccent.Rose
    } else {
        presentation.categoryIcon.accent
    }

    SyncPointCard(
        modifier = modifier,
        contentPadding = contentPadding,
        accent = cardAccent,
        glow = density == EntryCardDensity.Highlight,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            // The Timeline density hides the matching summary in the heading, because
            // TimelineDetails already shows the matching event in EventPair.
            EntryHeading(
                entry = entry,
                presentation = presentation,
                showMatchingSummary = density != EntryCardDensity.Timeline,
            )

            // The when covers every density; Highlight adds no detail block, which keeps it to the
            // heading and footer.
            when (density) {
                EntryCardDensity.Summary -> SummaryDetails(entry)
                EntryCardDensity.Timeline -> TimelineDetails(entry, presentation.timeGapLabel)
                EntryCardDensity.Highlight -> Unit
            }

            // Tags are shown only when the list is not empty and the density is not Highlight;
            // each chip uses the category accent.
            if (density != EntryCardDensity.Highlight && entry.tags.isNotEmpty()) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                    verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xs),
                ) {
                    entry.tags.forEach { tag ->
                        TagChip(tag = tag, accent = presentation.categoryIcon.accent)
                    }
                }
            }

            // Footer row: either the timestamp or a spacer takes the remaining width, which keeps
            // the significance indicator at the end edge in both cases.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (timestamp != null) {
                    Text(
                        text = timestamp,
                        modifier = Modifier.weight(1f),
                        style = SyncPointTextStyles.caption,
                        color = SyncPointColors.textMuted,
                    )
                } else {
                    // Without this weighted spacer, a timeline card would let the indicator drift
                    // to the start edge.
                    Spacer(Modifier.weight(1f))
                }
                // The indicator depends only on shouldShowSignificanceIndicator returning true for
                // the entry's significance.
                if (shouldShowSignificanceIndicator(entry.significance)) {
                    SignificanceIndicator(rating = entry.significance)
                }
            }
        }
    }
}

/**
 * Category icon with the optional analysis marker, next to the entry's title, optional matching
 * summary and metadata line.
 */
@Composable
private fun EntryHeading(
    entry: SynchronicityEntry,
    presentation: EntryCardPresentation,
    showMatchingSummary: Boolean,
) {
    val dimensions = LocalSyncPointDimensions.current

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon column sits beside the text column, with the analysis marker stacked under the
        // category icon.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xs),
        ) {
            EntryIcon(presentation.categoryIcon)
            // The marker has a content description while the category icon has none, so screen
            // readers announce the analysis state but not the category glyph.
            if (presentation.analyzedByGemini) {
                Icon(
                    imageVector = ImageVector.vectorResource(R.drawable.ic_gemini_sparkle),
                    contentDescription = stringResource(R.string.entry_analyzed_by_gemini),
                    modifier = Modifier
                        .size(dimensions.entryAnalysisMarkerSize)
                        .testTag(GEMINI_MARKER_TEST_TAG),
                    tint = SyncPointColors.functionalBlue,
                )
            }
        }

        // The weight makes the text column take all the width left after the icon column.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xs),
            horizontalAlignment = Alignment.Start,
        ) {
            // The title is the trigger event, limited to two lines with an ellipsis.
            Text(
                text = entry.triggerEvent,
                style = SyncPointTextStyles.cardTitle,
                color = SyncPointColors.textPrimary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            if (showMatchingSummary) {
                Text(
                    text = entry.matchingEvent,
                    style = SyncPointTextStyles.supportingBody,
                    color = SyncPointColors.textSecondary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
            // A null or blank customSource picks the format without the source label, which then
            // takes two arguments instead of three.
            Text(
                text = if (entry.customSource.isNullOrBlank()) {
                    stringResource(
                        R.string.entry_metadata_without_witness_format,
                        presentation.typeLabel,
                        presentation.timeGapLabel,
                    )
                } else {
                    // Arguments are in source, type, time-gap order, which must match the
                    // placeholders in entry_metadata_format.
                    stringResource(
                        R.string.entry_metadata_format,
                        presentation.sourceLabel,
                        presentation.typeLabel,
                        presentation.timeGapLabel,
                    )
                },
                style = SyncPointTextStyles.caption,
                color = SyncPointColors.textSecondary,
            )
        }
    }
}

/**
 * Draws the category glyph centred in a tinted container. Both the container and glyph colours
 * come from the icon's accent, and the glyph has no content description.
 */
@Composable
private fun EntryIcon(icon: EntryCardIcon) {
    val dimensions = LocalSyncPointDimensions.current
    // The container borrows the input component shape from the theme.
    val shape = LocalSyncPointComponentShapes.current.input
    Box(
        modifier = Modifier
            .size(dimensions.functionalIconContainerSize)
            .testTag(ENTRY_CATEGORY_ICON_TEST_TAG)
            .background(icon.accent.colors().container, shape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = entryIconVector(icon.key),
            contentDescription = null,
            modifier = Modifier.size(dimensions.functionalIconSize),
            tint = icon.accent.colors().content,
        )
    }
}

/**
 * Maps every EntryCardIconKey to a vector drawable. Several keys share a drawable: Media,
 * Television and Music use ic_media; Person and Conversation use ic_person; Place and
 * PhysicalWorld use ic_location.
 */
@Composable
private fun entryIconVector(key: EntryCardIconKey): ImageVector = when (key) {
    EntryCardIconKey.Word -> ImageVector.vectorResource(R.drawable.ic_word)
    EntryCardIconKey.Number -> ImageVector.vectorResource(R.drawable.ic_number)
    EntryCardIconKey.Person -> ImageVector.vectorResource(R.drawable.ic_person)
    // The Thought key is drawn with the mood drawable, and this one case serves both types and
    // sources.
    EntryCardIconKey.Thought -> ImageVector.vectorResource(R.drawable.ic_mood)
    EntryCardIconKey.Event -> ImageVector.vectorResource(R.drawable.ic_calendar)
    EntryCardIconKey.Media -> ImageVector.vectorResource(R.drawable.ic_media)
    EntryCardIconKey.Place -> ImageVector.vectorResource(R.drawable.ic_location)
    EntryCardIconKey.Other -> ImageVector.vectorResource(R.drawable.ic_star)
    EntryCardIconKey.Television -> ImageVector.vectorResource(R.drawable.ic_media)
    EntryCardIconKey.Conversation -> ImageVector.vectorResource(R.drawable.ic_person)
    EntryCardIconKey.Radio -> ImageVector.vectorResource(R.drawable.ic_radio)
    EntryCardIconKey.Internet -> ImageVector.vectorResource(R.drawable.ic_public)
    EntryCardIconKey.Book -> ImageVector.vectorResource(R.drawable.ic_book)
    EntryCardIconKey.Music -> ImageVector.vectorResource(R.drawable.ic_media)
    EntryCardIconKey.PhysicalWorld -> ImageVector.vectorResource(R.drawable.ic_location)
}

/**
 * Summary-density details: up to two lines of notes, then one caption line for location and
 * people. Either part can be missing.
 */
@Composable
private fun SummaryDetails(entry: SynchronicityEntry) {
    // Notes are shown only when they are not null; an empty string still produces an empty Text.
    entry.notes?.let { notes ->
        Text(
            text = notes,
            style = SyncPointTextStyles.supportingBody,
            color = SyncPointColors.textSecondary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
    // The caption line is left out only when there is no location and the people list is empty.
    if (entry.location != null || entry.people.isNotEmpty()) {
        // Example: with location "park" and people [p1, p2], the text is "park", the
        // optional-metadata separator, then "p1", the person separator and "p2". With no location,
        // it is just the joined people.
        Text(
            text = listOfNotNull(
                entry.location,
                entry.people.takeIf { it.isNotEmpty() }
                    ?.joinToString(stringResource(R.string.entry_person_separator)),
            ).joinToString(stringResource(R.string.entry_optional_metadata_separator)),
            style = SyncPointTextStyles.caption,
            color = SyncPointColors.textMuted,
        )
    }
}

/**
 * Timeline-density details: the trigger/matching pair, the time-gap line, and the notes with no
 * line limit.
 */
@Composable
private fun TimelineDetails(entry: SynchronicityEntry, timeGapLabel: String) {
    val dimensions = LocalSyncPointDimensions.current
    Column(
        verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        EventPair(entry)
        Text(
            text = stringResource(R.string.entry_time_gap_value, timeGapLabel),
            style = SyncPointTextStyles.label,
            color = SyncPointColors.textSecondary,
        )
        // Unlike SummaryDetails, the notes here are not truncated.
        entry.notes?.let { notes ->
            Text(notes, style = SyncPointTextStyles.supportingBody, color = SyncPointColors.textSecondary)
        }
    }
}

/**
 * Shows the trigger and matching events either side by side or stacked. The choice is made again
 * whenever the available width or font scale changes.
 */
@Composable
private fun EventPair(entry: SynchronicityEntry) {
    val dimensions = LocalSyncPointDimensions.current
    // With a font scale of 1.3 or more, the pair is always stacked, whatever the width.
    val compactForFontScale = LocalDensity.current.fontScale >= 1.3f
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Side-by-side needs both enough width (maxWidth at least timelineCardCollapseWidth) and a
        // normal font scale.
        val sideBySide = maxWidth >= dimensions.timelineCardCollapseWidth && !compactForFontScale
        if (sideBySide) {
            // IntrinsicSize.Min gives the row a bounded height equal to its taller region, so the
            // vertical divider spans exactly that height.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
                verticalAlignment = Alignment.Top,
            ) {
                EventRegion(
                    label = stringResource(R.string.entry_trigger_label),
                    value = entry.triggerEvent,
                    labelColor = SyncPointColors.primary,
                    modifier = Modifier.weight(1f),
                )
                // The divider sits between the two weighted regions, and each region gets half of
                // the remaining width.
                VerticalDivider(color = SyncPointColors.divider)
                EventRegion(
                    label = stringResource(R.string.entry_matching_label),
                    value = entry.matchingEvent,
                    labelColor = SyncPointColors.functionalRose,
                    modifier = Modifier.weight(1f),
                )
            }
        } else {
            // Stacked layout: same labels and colours as the row, with a horizontal divider and no
            // weights.
            Column(
                verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
                horizontalAlignment = Alignment.Start,
            ) {
                EventRegion(
                    label = stringResource(R.string.entry_trigger_label),
                    value = entry.triggerEvent,
                    labelColor = SyncPointColors.primary,
                )
                HorizontalDivider(color = SyncPointColors.divider)
                EventRegion(
                    label = stringResource(R.string.entry_matching_label),
                    value = entry.matchingEvent,
                    labelColor = SyncPointColors.functionalRose,
                )
            }
        }
    }
}

/**
 * One labelled event block: a coloured label above the event text in secondary colour.
 */
@Composable
private fun EventRegion(
    label: String,
    value: String,
    labelColor: Color,
    modifier: Modifier = Modifier,
) {
    val dimensions = LocalSyncPointDimensions.current
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, color = labelColor, style = SyncPointTextStyles.label)
        Text(
            text = value,
            style = SyncPointTextStyles.supportingBody,
            color = SyncPointColors.textSecondary,
        )
    }
}

/**
 * X position of the timeline rail. In LTR it sits inset inside the gutter's edge; in RTL the
 * gutter is on the right, so the position is mirrored from the total width.
 */
fun timelineRailX(
    layoutDirection: LayoutDirection,
    totalWidth: Float,
    gutterWidth: Float,
    inset: Float,
): Float = when (layoutDirection) {
    // In LTR the gutter starts at x = 0, so the spine sits inset pixels before the gutter's end
    // edge.
    LayoutDirection.Ltr -> gutterWidth - inset
    // In RTL the gutter occupies the rightmost gutterWidth pixels, so the spine is the same inset
    // past that gutter's start edge.
    LayoutDirection.Rtl -> totalWidth - gutterWidth + inset
}
