/*
 * Provides three shared Compose screen states: an empty state with an optional action, a pulsing
 * skeleton loading state and an error state with a required retry action. All three draw their
 * content inside a SyncPointCard as a column with spacing taken from LocalSyncPointDimensions.
 * EmptyState and LoadingState take their colours from the chosen SyncPointAccent, while ErrorState
 * uses the fixed error colours. LoadingState drives one infinite alpha animation and passes that
 * value to its circle and to every private SkeletonLine, so all placeholders fade in step.
 */
package com.dalvano.app.core.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.dalvano.app.core.designsystem.component.PrimaryGradientButton
import com.dalvano.app.core.designsystem.component.SecondaryButton
import com.dalvano.app.core.designsystem.component.SyncPointCard
import com.dalvano.app.core.designsystem.theme.LocalSyncPointComponentShapes
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointAccent
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles
import com.dalvano.app.core.designsystem.theme.colors

/**
 * Length of one fade in milliseconds. Because the repeat mode is Reverse, a full dim-bright-dim
 * cycle takes 1800 ms.
 */
private const val LOADING_PULSE_MILLIS = 900

/**
 * Lowest placeholder opacity. The animation moves between this value and LOADING_ALPHA_MAX.
 */
private const val LOADING_ALPHA_MIN = 0.5f

private const val LOADING_ALPHA_MAX = 0.9f

/**
 * Width fraction for the last skeleton line, which keeps the placeholder looking like a paragraph
 * with a shorter closing line.
 */
private const val SKELETON_MEDIUM_FRACTION = 0.76f

/**
 * Width fraction for the second line beside the circle. In a 200 dp column this line is 116 dp
 * wide.
 */
private const val SKELETON_SHORT_FRACTION = 0.58f

/**
 * Feature-neutral product empty state.
 *
 * The action pair must be supplied together so callers cannot accidentally ship
 * an action label without a callback or a callback without its visible label.
 */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    body: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    accent: SyncPointAccent = SyncPointAccent.Violet,
    illustration: (@Composable () -> Unit)? = null,
) {
    // This check fails during composition with an IllegalArgumentException when only one of the
    // pair is given. For example, a label of "Add" with a null callback fails, while two nulls
    // pass and show no button.
    require((actionLabel == null) == (onAction == null)) {
        "Empty-state action label and callback must be supplied together"
    }
    val dimensions = LocalSyncPointDimensions.current
    val accentColors = accent.colors()
    SyncPointCard(modifier = modifier.fillMaxWidth(), accent = accent) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A supplied illustration replaces the whole icon circle, so the icon argument is not
            // drawn in that case.
            if (illustration != null) {
                illustration()
            } else {
                Box(
                    modifier = Modifier
                        .size(dimensions.emptyStateIconSize)
                        .background(accentColors.container, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon has a null contentDescription, which leaves the title and body
                    // texts to carry the meaning for screen readers.
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(dimensions.functionalIconSize),
                        tint = accentColors.content,
                    )
                }
            }
            Text(
                text = title,
                style = SyncPointTextStyles.sectionTitle,
                color = SyncPointColors.textPrimary,
                textAlign = TextAlign.Center,
            )
            Text(
                text = body,
                style = SyncPointTextStyles.body,
                color = SyncPointColors.textSecondary,
                textAlign = TextAlign.Center,
            )
            // After the require check, both values are either set or null. The second null test is
            // there so both can be used as non-null types.
            if (actionLabel != null && onAction != null) {
                PrimaryGradientButton(text = actionLabel, onClick = onAction, fillMaxWidth = false)
            }
        }
    }
}

/**
 * Skeleton placeholders preserve the content silhouette and expose one polite
 * live-region announcement instead of leaking every shimmering placeholder row.
 */
@Composable
fun LoadingState(
    message: String,
    modifier: Modifier = Modifier,
    accent: SyncPointAccent = SyncPointAccent.Violet,
) {
    val dimensions = LocalSyncPointDimensions.current
    val accentColors = accent.colors()
    // The transition runs for as long as this composable stays in composition and stops when it
    // leaves.
    val infinite = rememberInfiniteTransition(label = "SyncPoint loading pulse")
    // The value rises from 0.5 to 0.9 over 900 ms and then falls back, without end. Reading it
    // through a delegate makes the card recompose on each frame while the animation runs.
    val alpha by infinite.animateFloat(
        initialValue = LOADING_ALPHA_MIN,
        targetValue = LOADING_ALPHA_MAX,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = LOADING_PULSE_MILLIS),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "SyncPoint loading alpha",
    )
    SyncPointCard(
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) {
                contentDescription = message
                liveRegion = LiveRegionMode.Polite
            },
        accent = accent,
    ) {
        // Clearing the semantics here removes every placeholder from the accessibility tree. This
        // leaves the card's message as the only thing announced.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clearAndSetSemantics {},
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(dimensions.emptyStateIconSize)
                        .alpha(alpha)
                        .background(accentColors.container, CircleShape),
                )
                // The text-line column takes all row width left after the circle and the spacing,
                // so a full-width line here stops at the card edge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                ) {
                    SkeletonLine(Modifier.fillMaxWidth(), alpha, accentColors.container)
                    SkeletonLine(
                        Modifier.fillMaxWidth(SKELETON_SHORT_FRACTION),
                        alpha,
                        accentColors.container,
                    )
                }
            }
            // These two lines below the row complete the silhouette, with a full-width line
            // followed by a shorter one.
            SkeletonLine(Modifier.fillMaxWidth(), alpha, accentColors.container)
            SkeletonLine(
                Modifier.fillMaxWidth(SKELETON_MEDIUM_FRACTION),
                alpha,
                accentColors.container,
            )
        }
    }
}

/**
 * A scoped recovery state with a retry action.
 */
@Composable
fun ErrorState(
    icon: ImageVector,
    title: String,
    body: String,
    actionLabel: String,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val dimensions = LocalSyncPointDimensions.current
    // No accent is passed here, so the card uses its own default styling.
    SyncPointCard(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The circle and the icon tint use the fixed error colours from SyncPointColors,
            // because this composable has no accent parameter.
            Box(
                modifier = Modifier
                    .size(dimensions.emptyStateIconSize)
                    .background(SyncPointColors.errorContainer, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(dimensions.functionalIconSize),
                    tint = SyncPointColors.error,
                )
            }
            Text(
                text = title,
                style = SyncPointTextStyles.sectionTitle,
                color = SyncPointColors.textPrimary,
                textAlign = TextAlign.Center,
            )
            Text(
                text = body,
                style = SyncPointTextStyles.body,
                color = SyncPointColors.textSecondary,
                textAlign = TextAlign.Center,
            )
            // Unlike EmptyState, the action here is required, so the retry button is always shown.
            SecondaryButton(label = actionLabel, onClick = onAction)
        }
    }
}

/**
 * Draws one placeholder bar whose width comes from the caller's modifier and whose height comes
 * from the theme dimensions. The alpha is applied before clip and background, so the rounded fill
 * fades with the shared animation value. The clip comes before background, so the colour fills the
 * input shape and not a plain rectangle.
 */
@Composable
private fun SkeletonLine(
    modifier: Modifier,
    alpha: Float,
    color: Color,
) {
    val dimensions = LocalSyncPointDimensions.current
    val shapes = LocalSyncPointComponentShapes.current
    Box(
        modifier = modifier
            .height(dimensions.skeletonLineHeight)
            .alpha(alpha)
            .clip(shapes.input)
            .background(color),
    )
}
