/*
 * Supplies the theme's composition locals and the values derived from its dimensions: corner
 * shapes from the radii, the Material `Shapes` slots filled from those shapes, a width class for a
 * window width, and the screen padding for that class. The shapes are built from a
 * `SyncPointDimensions` first and then handed to `syncPointMaterialShapes`, so both stay on one
 * radius scale.
 */
package com.dalvano.app.core.designsystem.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp

/** Installed by SyncPointTheme; the defaults let content outside the theme (previews, tests) read them. */
val LocalSyncPointDimensions: ProvidableCompositionLocal<SyncPointDimensions> =
    staticCompositionLocalOf { SyncPointDimensions() }

/**
 * The default is built from default dimensions, so it agrees with the default of
 * `LocalSyncPointDimensions`.
 */
val LocalSyncPointComponentShapes: ProvidableCompositionLocal<SyncPointComponentShapes> =
    staticCompositionLocalOf { syncPointComponentShapes(SyncPointDimensions()) }

/**
 * The primary and secondary buttons both take the single button radius, so they can differ only if
 * this mapping changes.
 */
fun syncPointComponentShapes(dimensions: SyncPointDimensions): SyncPointComponentShapes = with(dimensions.radii) {
    SyncPointComponentShapes(
        input = RoundedCornerShape(input),
        card = RoundedCornerShape(card),
        heroCard = RoundedCornerShape(heroCard),
        secondaryButton = RoundedCornerShape(button),
        primaryButton = RoundedCornerShape(button),
        bottomBar = RoundedCornerShape(bottomBar),
    )
}

/**
 * The input shape fills both `extraSmall` and `small`, so Material components in either slot get
 * the input radius.
 */
fun syncPointMaterialShapes(shapes: SyncPointComponentShapes): Shapes = Shapes(
    extraSmall = shapes.input,
    small = shapes.input,
    medium = shapes.card,
    large = shapes.heroCard,
    extraLarge = shapes.bottomBar,
)

enum class SyncPointWindowWidthClass { Compact, Medium, Expanded }

/** Widest first: at or above expandedBreakpoint is Expanded, from compactBreakpoint up Medium. */
fun windowWidthClass(dimensions: SyncPointDimensions, width: Dp): SyncPointWindowWidthClass = when {
    // Checking the widest class first matters: a width at or above `expandedBreakpoint` also
    // passes the compact test and would otherwise be classed as Medium.
    width >= dimensions.expandedBreakpoint -> SyncPointWindowWidthClass.Expanded
    width >= dimensions.compactBreakpoint -> SyncPointWindowWidthClass.Medium
    else -> SyncPointWindowWidthClass.Compact
}

/**
 * The `when` has no `else`, so a new width class will not compile until it is given a padding
 * here.
 */
fun screenPaddingFor(dimensions: SyncPointDimensions, widthClass: SyncPointWindowWidthClass): Dp = when (widthClass) {
    SyncPointWindowWidthClass.Compact -> dimensions.compactScreenPadding
    SyncPointWindowWidthClass.Medium -> dimensions.mediumScreenPadding
    SyncPointWindowWidthClass.Expanded -> dimensions.expandedScreenPadding
}
