/*
 * Draws a four-tab bottom navigation bar with a round, slowly spinning add button sitting over its
 * middle. SyncPointBottomBar checks the item count and sizes an outer box tall enough for the bar
 * plus the part of the button that rises above it. It splits the items two per side around a
 * spacer that leaves room for the button. BottomBarGroup spreads each pair evenly, and
 * BottomBarItem draws one tab and reports that tab's key through onNavigate. The LocalCosmicHome
 * flag switches fill, border, colors and icons throughout.
 */
package com.dalvano.app.core.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dalvano.app.R
import com.dalvano.app.core.designsystem.theme.CosmicHomeStyle
import com.dalvano.app.core.designsystem.theme.LocalCosmicHome
import com.dalvano.app.core.designsystem.theme.LocalSyncPointComponentShapes
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles

/**
 * The bar takes the first two and last two items, so any other count would drop tabs (five items
 * lose the third) or repeat them (three items show the second twice); the require below enforces
 * this number.
 */
private const val TOP_LEVEL_ITEM_COUNT = 4
/**
 * Duration of one full 0 to 360 degree turn of the swirl behind the add icon.
 */
private const val ADD_SWIRL_ROTATION_MILLIS = 6_000

@Composable
fun SyncPointBottomBar(
    items: List<SyncPointBottomBarItem>,
    selectedKey: String?,
    navigationContentDescription: String,
    addContentDescription: String,
    onNavigate: (String) -> Unit,
    onAdd: () -> Unit,
    modifier: Modifier = Modifier
) {
    val dimensions = LocalSyncPointDimensions.current
    val cosmic = LocalCosmicHome.current
    val shapes = LocalSyncPointComponentShapes.current
    // A font scale of 1.30 or more counts as large text and adds spacing.md to the bar height,
    // giving the labels more room.
    val largeText = LocalDensity.current.fontScale >= 1.30f
    val barHeight = dimensions.bottomBarHeight + if (largeText) dimensions.spacing.md else 0.dp
    // A wrong count throws IllegalArgumentException during composition rather than drawing a
    // lopsided bar.
    require(items.size == TOP_LEVEL_ITEM_COUNT) {
        "SyncPoint bottom navigation requires four top-level items"
    }

    // The box's height is barHeight + centerAddTarget - bottomBarAddOverlap, with the bar at the
    // bottom and the button at the top. For instance, with a bar of 64, a target of 56 and an
    // overlap of 24, the box is 96 tall and the button overlaps the bar's top by 24 while its
    // other 32 stick out above it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = if (cosmic) dimensions.spacing.sm else 0.dp)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .height(barHeight + dimensions.centerAddTarget - dimensions.bottomBarAddOverlap)
            .semantics {
                contentDescription = navigationContentDescription
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Drawn first, so the add button declared after it stacks on top where the two overlap.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(barHeight)
                .align(Alignment.BottomCenter),
            shape = shapes.bottomBar,
            color = if (cosmic) CosmicHomeStyle.navigationFill else SyncPointColors.surface,
            tonalElevation = 0.dp,
            shadowElevation = dimensions.elevation.floating,
            border = if (cosmic) {
                BorderStroke(dimensions.outlineWidth, CosmicHomeStyle.border)
            } else {
                null
            }
        ) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                BottomBarGroup(
                    items = items.take(2),
                    selectedKey = selectedKey,
                    onNavigate = onNavigate,
                    height = barHeight,
                    modifier = Modifier.weight(1f)
                )
                // The gap under the add button; with large text it switches to minimumTouchTarget,
                // and the two weight(1f) groups split whatever width remains equally.
                Spacer(
                    modifier = Modifier.width(
                        if (largeText) {
                            dimensions.minimumTouchTarget
                        } else {
                            dimensions.centerAddTarget
                        }
                    )
                )
                BottomBarGroup(
                    items = items.takeLast(2),
                    selectedKey = selectedKey,
                    onNavigate = onNavigate,
                    height = barHeight,
                    modifier = Modifier.weight(1f)
                )
            }
        }

        // Shadow comes before clip and uses clip = false so the glow spreads outside the circle,
        // while the later clip bounds the ripple and content to the circle; the semantics label
        // here stands in for the null descriptions of the image and icon inside.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .size(dimensions.centerAddTarget)
                .shadow(
                    elevation = dimensions.elevation.primaryAction,
                    shape = CircleShape,
                    ambientColor = SyncPointColors.cardShadowAmbient,
                    spotColor = SyncPointColors.primaryActionGlow,
                    clip = false
                )
                .clip(CircleShape)
                .clickable(role = Role.Button, onClick = onAdd)
                .semantics {
                    contentDescription = addContentDescription
                },
            contentAlignment = Alignment.Center
        ) {
            // The transition runs for as long as the button is composed. With LinearEasing the
            // speed stays constant, and Restart jumps from 360 back to 0, which looks the same, so
            // the spin appears seamless.
            val transition = rememberInfiniteTransition(label = "Add swirl")
            val rotation by transition.animateFloat(
                initialValue = 0f,
                targetValue = 360f,
                animationSpec = infiniteRepeatable(
                    animation = tween(ADD_SWIRL_ROTATION_MILLIS, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart
                ),
                label = "Add swirl rotation"
            )
            // The rotation is read inside the graphicsLayer block, so each animation frame updates
            // only the layer's drawing instead of recomposing the button.
            Image(
                painter = painterResource(R.drawable.syncpoint_cosmic_swirl),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { rotationZ = rotation }
            )
            // Cosmic mode swaps in its own add drawable; the tint is the same in both modes.
            Icon(
                imageVector = ImageVector.vectorResource(
                    if (cosmic) R.drawable.sp_add else R.drawable.ic_add
                ),
                contentDescription = null,
                modifier = Modifier.size(dimensions.functionalIconSize),
                tint = SyncPointColors.textPrimary
            )
        }
    }
}

/**
 * Lays out a slice of the items in a row, each weighted equally so tabs share the group's width. A
 * tab is selected when its key equals selectedKey, so a null selectedKey highlights none and
 * duplicate keys would highlight both.
 */
@Composable
private fun BottomBarGroup(
    items: List<SyncPointBottomBarItem>,
    selectedKey: String?,
    onNavigate: (String) -> Unit,
    height: Dp,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        items.forEach { item ->
            BottomBarItem(
                item = item,
                selected = item.key == selectedKey,
                onClick = onNavigate,
                modifier = Modifier.weight(1f),
                height = height
            )
        }
    }
}

/**
 * The whole column is the touch target, at least minimumTouchTarget wide and as tall as the given
 * height. The callers above always pass height, so the default applies only to other callers.
 */
@Composable
private fun BottomBarItem(
    item: SyncPointBottomBarItem,
    selected: Boolean,
    onClick: (String) -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = LocalSyncPointDimensions.current.bottomBarHeight
) {
    val dimensions = LocalSyncPointDimensions.current
    val cosmic = LocalCosmicHome.current
    // Cosmic is checked first, so in cosmic mode the selection changes only between the two cosmic
    // text colors and never uses primary.
    val contentColor = when {
        cosmic && selected -> CosmicHomeStyle.text
        cosmic -> CosmicHomeStyle.secondaryText
        selected -> SyncPointColors.primary
        else -> SyncPointColors.textMuted
    }

    Column(
        modifier = modifier
            .defaultMinSize(minWidth = dimensions.minimumTouchTarget)
            .height(height)
            .clickable(role = Role.Tab, onClick = { onClick(item.key) })
            .semantics {
                // The icon and label below carry no description of their own, so this text is what
                // accessibility services announce for the tab, together with its selected state
                // and tab role.
                contentDescription = item.actionContentDescription
                this.selected = selected
                role = Role.Tab
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A selected tab gets a primaryContainer circle behind its icon; unselected tabs keep a
        // transparent one of the same size so icons don't shift.
        Box(
            modifier = Modifier
                .size(dimensions.functionalIconContainerSize)
                .clip(CircleShape)
                .background(
                    if (selected) SyncPointColors.primaryContainer else Color.Transparent
                ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = if (cosmic) {
                    // In cosmic mode the icon comes from the key, not from item.icon: only home,
                    // timeline and stats have their own drawables, and any other key, including a
                    // misspelled one, gets sp_more.
                    ImageVector.vectorResource(
                        when (item.key) {
                            "home" -> R.drawable.sp_home
                            "timeline" -> R.drawable.sp_timeline
                            "stats" -> R.drawable.sp_stats
                            else -> R.drawable.sp_more
                        }
                    )
                } else {
                    item.icon
                },
                contentDescription = null,
                modifier = Modifier.size(dimensions.functionalIconSize),
                tint = contentColor
            )
        }
        // The label stays on one line without wrapping and is centered across the tab's full
        // width; the minimum height keeps the label row from collapsing.
        Text(
            text = item.label,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = dimensions.spacing.md),
            color = contentColor,
            textAlign = TextAlign.Center,
            softWrap = false,
            maxLines = 1,
            style = if (selected) {
                SyncPointTextStyles.navigationLabelSelected
            } else {
                SyncPointTextStyles.navigationLabel
            }
        )
    }
}
