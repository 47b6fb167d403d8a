/*
 * Shows and edits a significance rating from the rated range, with 0 meaning unrated in the editor
 * only. SignificanceRating keeps no state: it draws one star button per rated value and reports
 * taps through onRatingChange, so the caller must pass the new rating back in.
 * SignificanceIndicator is a read-only star-and-number label. Both take their accent colour from
 * significanceAccent, and significanceStarColor chooses each editor star's tint.
 */
package com.dalvano.app.core.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics

import com.dalvano.app.R
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles
import com.dalvano.app.core.designsystem.theme.colors
import com.dalvano.app.core.model.RATED_SIGNIFICANCE_RANGE
import com.dalvano.app.core.model.isRatedSignificance

/**
 * The top of the rated range, used as the "out of" number in every label, so the labels follow the
 * range if it changes.
 */
private val SIGNIFICANCE_MAX = RATED_SIGNIFICANCE_RANGE.last

/** Edit a significance rating with a row of touch-sized star buttons. */
@Composable
fun SignificanceRating(
    rating: Int,
    onRatingChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // 0 means unrated.
    require(rating == 0 || rating.isRatedSignificance()) {
        "Significance must be unrated or between 1 and 5"
    }
    val dimensions = LocalSyncPointDimensions.current
    val labelResource = significanceLabelResource(rating)
    // Rated values pass the rating and maximum as format arguments, while the unrated label takes
    // no arguments.
    val label = if (rating.isRatedSignificance()) {
        stringResource(labelResource, rating, SIGNIFICANCE_MAX)
    } else {
        stringResource(labelResource)
    }
    Row(
        modifier = modifier
            // Scroll horizontally so every target stays reachable.
            .horizontalScroll(rememberScrollState())
            .semantics { contentDescription = label },
        horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // For example, with rating 3, stars 1 to 3 are filled, only star 3 is marked selected, and
        // stars 4 and 5 stay outlined. With rating 0, no star is filled or selected.
        RATED_SIGNIFICANCE_RANGE.forEach { value ->
            val filled = value <= rating
            val selected = value == rating
            val actionLabel = stringResource(R.string.significance_set_action, value, SIGNIFICANCE_MAX)
            // A tap sends that star's value, even when it equals the current rating. No tap
            // produces 0, so a rating cannot be cleared from here.
            IconButton(
                onClick = { onRatingChange(value) },
                modifier = Modifier
                    .size(dimensions.minimumTouchTarget)
                    .semantics {
                        // Each star is exposed as a radio button labelled with its value, so
                        // screen readers present the row as a one-of-five choice.
                        contentDescription = actionLabel
                        this.selected = selected
                        role = Role.RadioButton
                        if (!enabled) disabled()
                    },
                enabled = enabled,
            ) {
                // The content description is null because the button's semantics already carry the
                // label.
                Icon(
                    imageVector = ImageVector.vectorResource(
                        if (filled) R.drawable.ic_star_filled else R.drawable.ic_star,
                    ),
                    contentDescription = null,
                    modifier = Modifier.size(dimensions.starVisualSize),
                    tint = significanceStarColor(enabled = enabled, filled = filled, rating = rating),
                )
            }
        }
    }
}

/** Present a rating as a single decorative star-and-number label. */
@Composable
fun SignificanceIndicator(
    rating: Int,
    modifier: Modifier = Modifier,
) {
    // Unlike the editor, the indicator rejects 0, so unrated items must not be shown with it.
    require(rating.isRatedSignificance()) { "Significance must be between 1 and 5" }
    val dimensions = LocalSyncPointDimensions.current
    val label = stringResource(R.string.significance_summary, rating, SIGNIFICANCE_MAX)
    val accent = colors(significanceAccent(rating)).content
    // clearAndSetSemantics drops the child icon and text semantics, so screen readers read only
    // the summary label.
    Row(
        modifier = modifier.clearAndSetSemantics { contentDescription = label },
        horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = ImageVector.vectorResource(R.drawable.ic_star_filled),
            contentDescription = null,
            modifier = Modifier.size(dimensions.functionalIconSize),
            tint = accent,
        )
        Text(text = rating.toString(), style = SyncPointTextStyles.label, color = accent)
    }
}

/**
 * Disabled wins over filled, so a disabled row is tinted uniformly. Filled stars share one accent
 * per rating, and the rating defaults to 3 when omitted.
 */
internal fun significanceStarColor(
    enabled: Boolean,
    filled: Boolean,
    rating: Int = 3,
): Color = when {
    !enabled -> SyncPointColors.disabledContent
    filled -> colors(significanceAccent(rating)).content
    else -> SyncPointColors.textMuted
}
