/*
 * Draws a tag label inside a circular-shaped Surface whose fill, content and border colours come
 * from the chosen accent, or from the shared disabled palette when enabled is false. When onRemove
 * is given, the outer Box gets a minimum touch-target size, a click handler that calls onRemove,
 * and a spoken description, and the inner Row adds a close icon and narrows its end padding.
 * Without onRemove the chip has no click handling and no icon. Sizes and spacing are read from
 * LocalSyncPointDimensions.
 */
package com.dalvano.app.core.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dalvano.app.R
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointAccent
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles
import com.dalvano.app.core.designsystem.theme.colors

/**
 * Compact pill-shaped tag that can optionally be removed.
 */
@Composable
fun TagChip(
    tag: String,
    modifier: Modifier = Modifier,
    onRemove: (() -> Unit)? = null,
    removeContentDescription: String = stringResource(R.string.tag_remove_action, tag),
    enabled: Boolean = true,
    accent: SyncPointAccent = SyncPointAccent.Violet,
) {
    val dimensions = LocalSyncPointDimensions.current
    val accentColors = accent.colors()
    // The interaction modifier goes on the outer Box, so the tap area can be larger than the
    // visible pill. For example, if minimumTouchTarget were 48dp and chipVisualHeight 32dp, the
    // tap area would be 48dp tall while the pill stays 32dp, centred in it.
    val interactionModifier = if (onRemove == null) {
        Modifier
    } else {
        // For removable tags the whole chip, at least the minimum touch target in size,
        // acts as the remove button.
        Modifier
            .defaultMinSize(
                minWidth = dimensions.minimumTouchTarget,
                minHeight = dimensions.minimumTouchTarget,
            )
            .clickable(enabled = enabled, role = Role.Button, onClick = onRemove)
            .semantics {
                // Announce the remove action together with the tag name.
                contentDescription = removeContentDescription
                role = Role.Button
            }
    }
    // The caller's modifier comes before the interaction modifier, so the caller's constraints
    // apply outside the touch-target sizing.
    Box(
        modifier = modifier.then(interactionModifier),
        contentAlignment = Alignment.Center,
    ) {
        // The disabled border reuses disabledContent, so outline and text share one colour.
        Surface(
            shape = CircleShape,
            color = if (enabled) accentColors.container else SyncPointColors.disabledSurface,
            contentColor = if (enabled) accentColors.content else SyncPointColors.disabledContent,
            border = BorderStroke(
                dimensions.outlineWidth,
                if (enabled) accentColors.border else SyncPointColors.disabledContent,
            ),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
        ) {
            // The Row sets the minimum pill height, so taller text grows the pill, but it never
            // drops below chipVisualHeight.
            Row(
                modifier = Modifier
                    .defaultMinSize(minHeight = dimensions.chipVisualHeight)
                    .padding(
                        start = dimensions.spacing.md,
                        end = if (onRemove == null) {
                            dimensions.spacing.md
                        } else {
                            // Tighter end padding so the close icon sits near the chip edge.
                            dimensions.spacing.sm
                        },
                    ),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = tag, style = SyncPointTextStyles.label)
                if (onRemove != null) {
                    // The icon has no description of its own because the outer Box's semantics
                    // already announce the remove action.
                    Icon(
                        imageVector = ImageVector.vectorResource(R.drawable.ic_close),
                        contentDescription = null,
                        modifier = Modifier.size(dimensions.spacing.lg),
                    )
                }
            }
        }
    }
}
