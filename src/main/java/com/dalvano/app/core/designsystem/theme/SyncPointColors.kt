/*
 * Defines the app's dark color palette as one shared object of Compose colors, alpha fractions and
 * gradient brushes. Many entries are aliases or copies of a base color with a new alpha, so
 * editing that base color changes them too. Entries written as literal ARGB hex stay fixed. The
 * two brush properties are getters, so each read builds a new Brush, while appBackgroundBrush
 * needs the caller to give the gradient's endpoints.
 */
package com.dalvano.app.core.designsystem.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object SyncPointColors {
    val primary = Color(0xFFA660FF)
    val primaryPressed = Color(0xFF7B3FE4)
    val primaryLight = Color(0xFFC9A7FF)
    val primaryContainer = Color(0xFF24143E)
    val onPrimaryContainer = Color(0xFFE1CEFF)

    val accentBlue = Color(0xFF35A7FF)
    val accentTeal = Color(0xFF2CD19A)
    val accentRose = Color(0xFFFF4F87)
    val accentAmber = Color(0xFFF4B83A)

    /**
     * Alpha fractions from 0 to 1. Because they are const, they are fixed when compiled, and the
     * derived colors below take them through copy(alpha).
     */
    const val accentContainerAlpha = 0.16f
    const val lowIntensityAlpha = 0.3f
    const val semanticBorderAlpha = 0.68f
    const val semanticGlowAlpha = 0.22f
    const val primaryActionGlowAlpha = 0.36f

    /**
     * Each container is its accent at 16% alpha, so changing accentContainerAlpha retints all four
     * together.
     */
    val accentBlueContainer = accentBlue.copy(alpha = accentContainerAlpha)
    val accentTealContainer = accentTeal.copy(alpha = accentContainerAlpha)
    val accentRoseContainer = accentRose.copy(alpha = accentContainerAlpha)
    val accentAmberContainer = accentAmber.copy(alpha = accentContainerAlpha)

    val functionalBlue = Color(0xFF69BCFF)
    val functionalTeal = Color(0xFF5BE1B2)
    val functionalRose = Color(0xFFFF729D)
    val functionalAmber = Color(0xFFFFD16A)

    val backgroundTop = Color(0xFF03050B)
    val backgroundCenter = Color(0xFF060A13)
    val backgroundBottom = Color(0xFF090D18)
    val backgroundArtworkScrim = Color.Black.copy(alpha = 0.32f)

    val surface = Color(0xFF0D121E)
    val surfaceRaised = Color(0xFF121827)
    val surfaceSubtle = Color(0xFF090E18)

    val textPrimary = Color(0xFFF8F7FC)
    val textSecondary = Color(0xFFBBC2D0)
    val textMuted = Color(0xFF858FA3)

    val outline = Color(0xFF242C3D)
    val divider = Color(0xFF1B2332)
    /**
     * borderSubtle is the same value as divider, so retinting divider also changes borders.
     */
    val borderSubtle = divider
    val loadingPlaceholder = surfaceRaised

    val disabledSurface = Color(0xFF171C28)
    val disabledContent = Color(0xFF697184)

    val error = Color(0xFFFF5C75)
    /**
     * Fixed ARGB: 0x29 is 41/255, about 0.16 alpha over accentRose's RGB, but it does not follow
     * later edits to either.
     */
    val errorContainer = Color(0x29FF4F87)

    // Material 3 surface family, mapped onto the palette above.
    val surfaceDim = disabledSurface
    val surfaceBright = surfaceRaised
    /**
     * Lowest and the default container both map to surface, so they render the same; Low uses the
     * darker surfaceSubtle.
     */
    val surfaceContainerLowest = surface
    val surfaceContainerLow = surfaceSubtle
    val surfaceContainer = surface
    val surfaceContainerHigh = surfaceRaised
    /**
     * Highest takes primaryContainer rather than a neutral surface, so the top of the container
     * scale carries the primary hue.
     */
    val surfaceContainerHighest = primaryContainer

    val primaryFixed = primaryContainer
    val primaryFixedDim = Color(0xFF1B102D)
    val onPrimaryFixed = textPrimary
    val onPrimaryFixedVariant = Color(0xFFD7BEFF)

    val secondaryFixed = Color(0xFF102840)
    val secondaryFixedDim = Color(0xFF0C1E31)
    val onSecondaryFixed = textPrimary
    val onSecondaryFixedVariant = Color(0xFFA9D8FF)

    val tertiaryFixed = Color(0xFF0E2B25)
    val tertiaryFixedDim = Color(0xFF0A211C)
    val onTertiaryFixed = textPrimary
    val onTertiaryFixedVariant = Color(0xFFA5F3D5)

    /**
     * The top byte of each literal is its alpha. 0x12 is 18/255, about 0.07, 0x24 is about 0.14,
     * and 0x1F is about 0.12.
     */
    val cardShadowAmbient = Color(0x12000000)
    val cardShadowSpot = Color(0x243F1B78)
    val pressedOverlay = Color(0x1F000000)

    val primaryGradientStart = Color(0xFFFF2B8A)
    val primaryGradientCenter = Color(0xFF913DFF)
    val primaryGradientEnd = Color(0xFF287BFF)

    val barGradientEnd = Color(0xFFB56DFF)
    val chartGrid = Color(0xFF222B3B)
    val chartOrange = Color(0xFFFF904D)
    val chartAmber = accentAmber
    val chartNeutral = Color(0xFF8A91A3)
    /**
     * Six colors in series order; chartAmber aliases accentAmber, so the fifth series matches the
     * amber accent.
     */
    val chartSeries: List<Color> = listOf(primary, accentBlue, accentTeal, accentRose, chartAmber, chartNeutral)
    /**
     * The rail uses accentBlue at lowIntensityAlpha, which is 0.3.
     */
    val timelineRail = accentBlue.copy(alpha = lowIntensityAlpha)
    val primaryActionGlow = primary.copy(alpha = primaryActionGlowAlpha)

    /**
     * Places the three background colors evenly from start to end. For example, Offset(0f, 0f) to
     * Offset(0f, height) gives a top-to-bottom gradient, and the caller picks the direction.
     */
    fun appBackgroundBrush(start: Offset, end: Offset): Brush {
        return Brush.linearGradient(
            colors = listOf(backgroundTop, backgroundCenter, backgroundBottom),
            start = start,
            end = end,
        )
    }

    /**
     * Compose's horizontalGradient defaults run from x = 0 to infinite x, so the gradient spans
     * the full width of whatever it fills.
     */
    val primaryActionBrush: Brush
        get() = Brush.horizontalGradient(
            colors = listOf(primaryGradientStart, primaryGradientCenter, primaryGradientEnd),
        )

    /**
     * A two-stop gradient from primary to barGradientEnd, built again on every read.
     */
    val barBrush: Brush
        get() = Brush.horizontalGradient(
            colors = listOf(primary, barGradientEnd),
        )
}
