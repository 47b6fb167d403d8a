/*
 * Two Compose buttons built from the design system's dimensions, shapes, colors and text styles,
 * read from composition locals and the SyncPointColors and SyncPointTextStyles objects. Each
 * button remembers its own MutableInteractionSource, hands it to clickable, and reads the pressed
 * state back from it to change how the button looks during a press. PrimaryGradientButton paints a
 * gradient brush under a shadow and tints itself with an overlay while pressed. SecondaryButton
 * swaps a solid container color while pressed and draws an outline. Both tint the leading icon
 * slot with the label's color and mark themselves disabled in semantics when enabled is false.
 */
package com.dalvano.app.core.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics

import com.dalvano.app.core.designsystem.theme.LocalSyncPointComponentShapes
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles

/**
 * Filled call-to-action button that fills the available width by default. When disabled, the
 * gradient is replaced by the solid disabled surface and both the label and the icon use the
 * disabled content color.
 */
@Composable
fun PrimaryGradientButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingIcon: (@Composable () -> Unit)? = null,
    fillMaxWidth: Boolean = true,
) {
    val dimensions = LocalSyncPointDimensions.current
    val shape = LocalSyncPointComponentShapes.current.primaryButton
    // The same source is passed to clickable below, so collectIsPressedAsState follows presses on
    // this Box. Wrapping it in remember keeps one instance across recompositions, so the pressed
    // state is not reset.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val widthModifier = if (fillMaxWidth) Modifier.fillMaxWidth() else Modifier
    // This value is only painted when the button is disabled. When enabled, the background uses
    // the gradient brush instead, so the transparent color is never drawn.
    val containerColor = if (enabled) Color.Transparent else SyncPointColors.disabledSurface
    val contentColor = if (enabled) SyncPointColors.textPrimary else SyncPointColors.disabledContent
    val clickModifier = Modifier.clickable(
        enabled = enabled,
        interactionSource = interactionSource,
        onClick = onClick,
    )

    // The order of the modifiers matters. The caller's modifier comes first, so its padding sits
    // outside the button. The shadow comes before clip so it is drawn outside the clipped shape.
    // Clip comes before background and clickable so the fill and the ripple stay inside the shape.
    Box(
        modifier = modifier
            .then(widthModifier)
            .defaultMinSize(
                minWidth = dimensions.minimumTouchTarget,
                minHeight = dimensions.primaryButtonHeight,
            )
            .shadow(
                elevation = dimensions.elevation.primaryAction,
                shape = shape,
                ambientColor = SyncPointColors.cardShadowAmbient,
                spotColor = SyncPointColors.cardShadowSpot,
            )
            .clip(shape)
            .background(brush = if (enabled) SyncPointColors.primaryActionBrush else SolidColor(containerColor))
            .then(clickModifier)
            .semantics {
                role = Role.Button
                if (!enabled) disabled()
            },
        contentAlignment = Alignment.Center,
    ) {
        // The overlay is emitted before the Row, so it tints the gradient but is drawn beneath the
        // label. Because it uses matchParentSize, it takes the Box's size without affecting how
        // the Box is measured.
        if (enabled && pressed) {
            Box(modifier = Modifier.matchParentSize().background(SyncPointColors.pressedOverlay))
        }
        Row(
            modifier = Modifier.padding(horizontal = dimensions.spacing.xl),
            horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (leadingIcon != null) {
                // Providing LocalContentColor lets icon content that reads the local color follow
                // the enabled or disabled state without the caller passing a color.
                CompositionLocalProvider(LocalContentColor provides contentColor) {
                    Box(
                        modifier = Modifier.size(dimensions.functionalIconSize),
                        contentAlignment = Alignment.Center,
                    ) {
                        leadingIcon()
                    }
                }
            }
            Text(
                text = text,
                color = contentColor,
                style = SyncPointTextStyles.button,
            )
        }
    }
}

/**
 * Outlined button that wraps its content unless fullWidth is set. The container color is chosen in
 * the order of the when branches, so disabled takes priority over pressed. For example, a disabled
 * button that is being touched still shows disabledSurface.
 */
@Composable
fun SecondaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingIcon: (@Composable () -> Unit)? = null,
    fullWidth: Boolean = false,
    multiline: Boolean = false,
) {
    val dimensions = LocalSyncPointDimensions.current
    val shape = LocalSyncPointComponentShapes.current.secondaryButton
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val widthModifier = if (fullWidth) Modifier.fillMaxWidth() else Modifier
    val containerColor = when {
        !enabled -> SyncPointColors.disabledSurface
        pressed -> SyncPointColors.primaryContainer
        else -> SyncPointColors.surface
    }
    val contentColor = if (enabled) SyncPointColors.primary else SyncPointColors.disabledContent

    // Horizontal padding is applied last, so it sits inside the clip, the border and the clickable
    // area, and the padded region counts as part of the tap target. The minimum height is the
    // touch-target size rather than the primary button height.
    Box(
        modifier = modifier
            .then(widthModifier)
            .defaultMinSize(
                minWidth = dimensions.minimumTouchTarget,
                minHeight = dimensions.minimumTouchTarget,
            )
            .clip(shape)
            .background(containerColor)
            .border(
                width = dimensions.outlineWidth,
                color = if (enabled) SyncPointColors.outline else SyncPointColors.disabledContent,
                shape = shape,
            )
            .clickable(
                enabled = enabled,
                interactionSource = interactionSource,
                onClick = onClick,
            )
            .semantics(mergeDescendants = false) {
                role = Role.Button
                if (!enabled) disabled()
            }
            .padding(horizontal = dimensions.spacing.lg),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (leadingIcon != null) {
                CompositionLocalProvider(LocalContentColor provides contentColor) {
                    Box(
                        modifier = Modifier.size(dimensions.functionalIconSize),
                        contentAlignment = Alignment.Center,
                    ) {
                        leadingIcon()
                    }
                }
            }
            Text(
                text = label,
                color = contentColor,
                style = SyncPointTextStyles.button,
                maxLines = if (multiline) Int.MAX_VALUE else 1,
            )
        }
    }
}
