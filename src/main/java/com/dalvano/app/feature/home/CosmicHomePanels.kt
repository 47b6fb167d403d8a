/*
 * Builds the Compose sections of a home screen: a header with a brand row and a greeting block, a
 * row of three action cards, a two-slot layout that places panels side by side or stacked, a
 * journal card with three metrics from a HomeSummary, and a card for starting a new entry. Each
 * composable reads spacing and sizes from LocalSyncPointDimensions when it runs, and takes colours
 * and text styles from CosmicHomeStyle and SyncPointTextStyles. No composable changes app data;
 * user actions go back to the caller through the lambdas it passes in. Layout decisions use the
 * width measured by BoxWithConstraints and the current font scale, so they change when the window
 * size or text size changes.
 */
package com.dalvano.app.feature.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dalvano.app.R
import com.dalvano.app.core.designsystem.component.SyncPointCard
import com.dalvano.app.core.designsystem.theme.CosmicHomeStyle
import com.dalvano.app.core.designsystem.theme.LocalCosmicHome
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointAccent
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles
import com.dalvano.app.core.designsystem.theme.colors

/**
 * Shows the brand row with a settings button and a strapline, then a block of greeting, hero title
 * and body text. A null displayName shows the greeting alone. Otherwise the greeting and the name
 * are passed to home_greeting_named as format arguments, in that order.
 */
@Composable
fun CosmicHomeHeader(
    displayName: String?,
    greeting: String,
    onSettings: () -> Unit,
) {
    val dimensions = LocalSyncPointDimensions.current
    Column(
        verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
    ) {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The logo is decorative, so its content description is null and screen readers
                // skip it.
                Image(
                    painter = painterResource(R.drawable.syncpoint_cosmic_swirl),
                    contentDescription = null,
                    modifier = Modifier.size(dimensions.standardLogoSize),
                )
                // Weight 1f gives the app name all the width left after the logo and the button,
                // which keeps the settings button at the end of the row. The heading semantics let
                // screen readers move between headings.
                Text(
                    text = stringResource(R.string.app_name),
                    modifier = Modifier.weight(1f).semantics { heading() },
                    color = CosmicHomeStyle.text,
                    style = CosmicHomeStyle.brand,
                )
                IconButton(onClick = onSettings) {
                    Icon(
                        painter = painterResource(R.drawable.sp_settings),
                        contentDescription = stringResource(R.string.cosmic_home_settings),
                        tint = CosmicHomeStyle.text,
                    )
                }
            }
            Text(
                text = stringResource(R.string.cosmic_home_strapline),
                color = CosmicHomeStyle.secondaryText,
                style = CosmicHomeStyle.eyebrow,
            )
        }
        // heightIn keeps the greeting block at least heroHeight tall when the text is short, so
        // the scrim behind it keeps its size. Longer text can still make it taller.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = CosmicHomeStyle.heroHeight)
                .background(CosmicHomeStyle.heroScrim)
                .padding(vertical = dimensions.spacing.sm),
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
        ) {
            Text(
                text = if (displayName == null) {
                    greeting
                } else {
                    stringResource(R.string.home_greeting_named, greeting, displayName)
                },
                modifier = Modifier.fillMaxWidth(),
                color = CosmicHomeStyle.secondaryText,
                style = CosmicHomeStyle.eyebrow,
            )
            Text(
                text = stringResource(R.string.cosmic_home_hero),
                modifier = Modifier.semantics { heading() },
                color = CosmicHomeStyle.text,
                style = CosmicHomeStyle.hero,
            )
            Text(
                text = stringResource(R.string.cosmic_home_body),
                color = CosmicHomeStyle.text,
                style = SyncPointTextStyles.supportingBody,
            )
        }
    }
}

/**
 * Shows three fixed action cards: new entry, patterns and timeline. Each card calls the matching
 * lambda. The cards share the width equally, or fall back to a fixed width in a scrolling row when
 * equal shares would be too narrow.
 */
@Composable
fun HomeActions(
    onAdd: () -> Unit,
    onPatterns: () -> Unit,
    onTimeline: () -> Unit,
) {
    val dimensions = LocalSyncPointDimensions.current
    // The list order sets the left-to-right order of the cards. The tag strings become test tags,
    // so UI tests that look up these tags break if they change.
    val actions = listOf(
        HomeAction(
            label = R.string.navigation_new_entry,
            icon = R.drawable.sp_new_entry,
            tag = "home_action_new",
            accent = SyncPointAccent.Violet,
            onClick = onAdd,
        ),
        HomeAction(
            label = R.string.more_patterns,
            icon = R.drawable.sp_patterns,
            tag = "home_action_patterns",
            accent = SyncPointAccent.Blue,
            onClick = onPatterns,
        ),
        HomeAction(
            label = R.string.cosmic_home_timeline,
            icon = R.drawable.sp_timeline,
            tag = "home_action_timeline",
            accent = SyncPointAccent.Rose,
            onClick = onTimeline,
        ),
    )

    // Everything inside reads false from LocalCosmicHome, even though this block sits inside the
    // cosmic home screen.
    CompositionLocalProvider(LocalCosmicHome provides false) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // The minimum action width grows with fontScale; if three actions don't fit, the row scrolls horizontally.
            val minDesiredWidth =
                CosmicHomeStyle.actionMinimumWidth * LocalDensity.current.fontScale
            // Three cards need two gaps of spacing.sm between them. For example, with a 360dp
            // width and an 8dp gap, each card gets (360 - 16) / 3, about 114.7dp. If
            // actionMinimumWidth were 100dp, a font scale of 1.0 gives 100dp and the cards fit. A
            // scale of 1.3 gives 130dp, which is too wide, so the row scrolls.
            val itemWidth = (maxWidth - dimensions.spacing.sm * 2) / 3
            val fitsAllActions = itemWidth >= minDesiredWidth
            // IntrinsicSize.Min together with fillMaxHeight on each card makes every card as tall
            // as the tallest one. The horizontal scroll is added only in the fallback case, where
            // each card has its own fixed width.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min)
                    .then(
                        if (fitsAllActions) {
                            Modifier
                        } else {
                            Modifier.horizontalScroll(rememberScrollState())
                        },
                    ),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Each action's accent gives the colours for its icon circle, icon and arrow.
                actions.forEach { action ->
                    val colors = action.accent.colors()
                    // In the fitting case, weight splits the row equally. In the scrolling case,
                    // every card gets minDesiredWidth. The clip comes before clickable, so the
                    // touch ripple stays inside the rounded corners. Moving it after clickable
                    // would let the ripple draw past the corners.
                    SyncPointCard(
                        modifier = Modifier
                            .then(
                                if (fitsAllActions) {
                                    Modifier.weight(1f)
                                } else {
                                    Modifier.width(minDesiredWidth)
                                },
                            )
                            .fillMaxHeight()
                            .heightIn(min = CosmicHomeStyle.actionHeight)
                            .clip(RoundedCornerShape(dimensions.radii.card))
                            .clickable(role = Role.Button, onClick = action.onClick)
                            .testTag(action.tag),
                        contentPadding = PaddingValues(dimensions.denseCardPadding),
                        accent = action.accent,
                        glow = true,
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                        ) {
                            // The icon sits in a 36dp circle filled with the accent's container
                            // colour, and the icon itself is drawn at 20dp.
                            Box(
                                modifier = Modifier
                                    .size(36.dp)
                                    .background(colors.container, CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    painter = painterResource(action.icon),
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = colors.content,
                                )
                            }
                            Text(
                                text = stringResource(action.label),
                                color = SyncPointColors.textPrimary,
                                style = SyncPointTextStyles.label,
                            )
                            // The trailing arrow is decorative. The card's Role.Button already
                            // tells screen readers it can be activated.
                            Icon(
                                painter = painterResource(R.drawable.sp_arrow_right),
                                contentDescription = null,
                                modifier = Modifier.size(dimensions.functionalIconSize),
                                tint = colors.content,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Places two slots side by side only when the width is at least panelBreakpoint and the font scale
 * is below 1.3. Otherwise it stacks them. A scale of exactly 1.3 already stacks them, even on a
 * wide screen.
 */
@Composable
fun HomePanelRow(
    first: @Composable () -> Unit,
    second: @Composable () -> Unit,
) {
    val dimensions = LocalSyncPointDimensions.current
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val horizontal =
            maxWidth >= CosmicHomeStyle.panelBreakpoint &&
                LocalDensity.current.fontScale < 1.3f
        if (horizontal) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
                verticalAlignment = Alignment.Top,
            ) {
                // Weights of 1.4 and 1 split the width left after the gap about 58% to 42%. For
                // example, 600dp of free width gives about 350dp to the first slot and 250dp to
                // the second.
                Column(
                    modifier = Modifier.weight(1.4f),
                ) { first() }
                Column(
                    modifier = Modifier.weight(1f),
                ) { second() }
            }
        } else {
            // The stacked branch keeps the lg gap, now vertical. The first slot goes above the
            // second.
            Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg)) {
                first()
                second()
            }
        }
    }
}

/**
 * Shows a titled card with three metrics from summary: total entries, entries this month, and the
 * most common tag. Each metric is an icon beside a value and a label, and some metrics add a
 * caption underneath.
 */
@Composable
fun HomeJournal(summary: HomeSummary) {
    val dimensions = LocalSyncPointDimensions.current
    SyncPointCard(modifier = Modifier.fillMaxWidth()) {
        Text(
            stringResource(R.string.cosmic_home_journal),
            modifier = Modifier.semantics { heading() },
            color = CosmicHomeStyle.text,
            style = CosmicHomeStyle.section,
        )
        // Each Triple holds an icon, a value text and a label, and is destructured in the loop. A
        // null topTag shows metric_no_value as its value. The divider is drawn before every row,
        // including the first, so one also sits between the title and the first metric.
        listOf(
            Triple(
                R.drawable.sp_entries,
                summary.totalEntries.toString(),
                stringResource(R.string.metric_total_entries),
            ),
            Triple(
                R.drawable.sp_stats,
                summary.thisMonthEntries.toString(),
                stringResource(R.string.metric_this_month),
            ),
            Triple(
                R.drawable.sp_tag,
                summary.topTag?.displayName ?: stringResource(R.string.metric_no_value),
                stringResource(R.string.metric_most_common),
            ),
        ).forEachIndexed { index, (icon, value, label) ->
            HorizontalDivider(
                modifier = Modifier.padding(vertical = dimensions.spacing.md),
                color = CosmicHomeStyle.border,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painter = painterResource(icon),
                    contentDescription = null,
                    modifier = Modifier.size(dimensions.compactLogoSize),
                    tint = CosmicHomeStyle.text,
                )
                // Weight 1f gives the text column the width left after the icon, so long values
                // and labels wrap instead of pushing past the card.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        value,
                        color = CosmicHomeStyle.text,
                        style = CosmicHomeStyle.section,
                    )
                    Text(
                        label,
                        color = CosmicHomeStyle.secondaryText,
                        style = SyncPointTextStyles.supportingBody,
                    )
                    // The captions depend on list position. Index 0, total entries, adds an
                    // all-time caption. Index 2, the top tag, adds the tag's entry count. Index 1
                    // has no caption. Reordering the list moves these captions onto other metrics.
                    if (index == 0) {
                        Text(
                            stringResource(R.string.metric_all_time),
                            color = CosmicHomeStyle.secondaryText,
                            style = SyncPointTextStyles.caption,
                        )
                    } else if (index == 2) {
                        Text(
                            summary.topTag?.let {
                                // The count is passed twice: once to choose the plural form and
                                // once as the format argument. For example, a count of 1 uses the
                                // singular form with 1 filled in. A null topTag shows
                                // metric_no_tags instead.
                                pluralStringResource(
                                    R.plurals.metric_tag_entry_count,
                                    it.count,
                                    it.count,
                                )
                            } ?: stringResource(R.string.metric_no_tags),
                            color = CosmicHomeStyle.secondaryText,
                            style = SyncPointTextStyles.caption,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The whole card is one button that calls onAdd. onClickLabel gives screen readers the new-entry
 * action name. The clip comes before clickable so the ripple follows the card's rounded corners.
 */
@Composable
fun HomeCapture(onAdd: () -> Unit) {
    val dimensions = LocalSyncPointDimensions.current
    SyncPointCard(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(dimensions.radii.card))
            .clickable(onClickLabel = stringResource(R.string.navigation_new_entry), role = Role.Button, onClick = onAdd)
            .testTag("home_capture"),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.cosmic_home_capture),
                modifier = Modifier.weight(1f),
                color = CosmicHomeStyle.text,
                style = CosmicHomeStyle.section,
            )
            // The add icon has no description because the card's click label already names the
            // action.
            Icon(
                painter = painterResource(R.drawable.sp_add),
                contentDescription = null,
                tint = CosmicHomeStyle.text,
            )
        }
        Text(
            stringResource(R.string.cosmic_home_capture_body),
            modifier = Modifier.padding(vertical = dimensions.spacing.sm),
            color = CosmicHomeStyle.secondaryText,
            style = SyncPointTextStyles.supportingBody,
        )
        // FlowRow moves the hint items to a new line when they don't fit on one. The md spacing
        // applies between items on a line and between lines.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
        ) {
            // Shows four icon and label pairs in a fixed order. They are not clickable on their
            // own, so a tap anywhere on the card goes to onAdd.
            listOf(
                R.drawable.sp_thought to R.string.new_entry_trigger_title,
                R.drawable.sp_link to R.string.new_entry_matching_title,
                R.drawable.sp_clock to R.string.new_entry_time_gap_title,
                R.drawable.sp_description to R.string.new_entry_notes_title,
            ).forEach { (icon, label) ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        painter = painterResource(icon),
                        contentDescription = null,
                        modifier = Modifier.size(dimensions.functionalIconSize),
                        tint = CosmicHomeStyle.violet,
                    )
                    Text(
                        text = stringResource(label),
                        color = CosmicHomeStyle.text,
                        style = SyncPointTextStyles.caption,
                    )
                }
            }
        }
    }
}
