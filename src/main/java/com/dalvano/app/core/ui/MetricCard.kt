/*
 * Shows one metric as a glowing accent card, with a round tinted icon badge and then the value,
 * the label and an optional supporting line stacked in a column. The `accent` is passed to
 * `SyncPointCard` and is also resolved through `accent.colors()`, so the card frame, the badge,
 * the icon, the value and the supporting text all follow the same palette. Only the label keeps
 * the fixed primary text colour. Padding and spacing come from `LocalSyncPointDimensions`, so the
 * card follows whatever dimensions the theme provides.
 */
package com.dalvano.app.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalvano.app.core.designsystem.component.SyncPointCard
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointAccent
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles
import com.dalvano.app.core.designsystem.theme.colors

@Composable
fun MetricCard(
    value: String,
    label: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    supportingText: String? = null,
    accent: SyncPointAccent = SyncPointAccent.Violet
) {
    val dimensions = LocalSyncPointDimensions.current
    // Resolved once and shared by the badge, the icon, the value and the supporting text, so all
    // of them match the accent given to `SyncPointCard`.
    val colors = accent.colors()

    SyncPointCard(
        modifier = modifier,
        contentPadding = PaddingValues(dimensions.denseCardPadding),
        accent = accent,
        glow = true
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xs),
            horizontalAlignment = Alignment.Start
        ) {
            // The 36dp circle centres a 20dp icon, which leaves an 8dp ring of container colour on
            // each side: (36 - 20) / 2 = 8.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(
                        color = colors.container,
                        shape = CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // A null `contentDescription` makes accessibility services skip the icon, so the
                // value and label texts carry the card's meaning.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = colors.content,
                    modifier = Modifier.size(20.dp)
                )
            }
            // Kept to one line and ellipsized, so a long value is cut short instead of growing the
            // card's height.
            Text(
                text = value,
                style = SyncPointTextStyles.metricValue,
                color = colors.content,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Uses the fixed primary text colour instead of the accent and may wrap to two lines
            // before being ellipsized.
            Text(
                text = label,
                style = SyncPointTextStyles.metricLabel,
                color = SyncPointColors.textPrimary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // When `supportingText` is null nothing is emitted, so `spacedBy` adds no extra xs gap
            // under the label.
            if (supportingText != null) {
                Text(
                    text = supportingText,
                    style = SyncPointTextStyles.metricSupporting,
                    color = colors.content,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
