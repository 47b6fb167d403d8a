package com.dalvano.app.core.designsystem.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Single palette for the theme; several entries below alias or derive from earlier ones, so
 * changing a base color also moves those.
 */
object SyncPointColors {
    val Primary = Color(0xFFA660FF)
    val PrimaryPressed = Color(0xFF7B3FE4)
    val PrimaryLight = Color(0xFFC9A7FF)
    val PrimaryContainer = Color(0xFF24143E)
    val OnPrimaryContainer = Color(0xFFE1CEFF)

    val AccentBlue = Color(0xFF35A7FF)
    val AccentTeal = Color(0xFF2CD19A)
    val AccentRose = Color(0xFFFF4F87)
    val AccentAmber = Color(0xFFF4B83A)

    const val AccentContainerAlpha = 0.16f
    const val LowIntensityAlpha = 0.3f
    const val SemanticBorderAlpha = 0.68f
    const val SemanticGlowAlpha = 0.22f
    const val PrimaryActionGlowAlpha = 0.36f

    /**
     * Each container is its accent at 16% alpha, so changing AccentContainerAlpha retints all four
     * together.
     */
    val AccentBlueContainer = AccentBlue.copy(alpha = AccentContainerAlpha)
    val AccentTealContainer = AccentTeal.copy(alpha = AccentContainerAlpha)
    val AccentRoseContainer = AccentRose.copy(alpha = AccentContainerAlpha)
    val AccentAmberContainer = AccentAmber.copy(alpha = AccentContainerAlpha)

    val FunctionalBlue = Color(0xFF69BCFF)
    val FunctionalTeal = Color(0xFF5BE1B2)
    val FunctionalRose = Color(0xFFFF729D)
    val FunctionalAmber = Color(0xFFFFD16A)

    val BackgroundTop = Color(0xFF03050B)
    val BackgroundCenter = Color(0xFF060A13)
    val BackgroundBottom = Color(0xFF090D18)
    val BackgroundArtworkScrim = Color.Black.copy(alpha = 0.32f)

    val Surface = Color(0xFF0D121E)
    val SurfaceRaised = Color(0xFF121827)
    val SurfaceSubtle = Color(0xFF090E18)

    val TextPrimary = Color(0xFFF8F7FC)
    val TextSecondary = Color(0xFFBBC2D0)
    val TextMuted = Color(0xFF858FA3)

    val Outline = Color(0xFF242C3D)
    val Divider = Color(0xFF1B2332)

    val DisabledSurface = Color(0xFF171C28)
    val DisabledContent = Color(0xFF697184)

    val Error = Color(0xFFFF5C75)
    /**
     * Fixed ARGB: 0x29 is 41/255, about 0.16 alpha over AccentRose's RGB, but it does not follow
     * later edits to either.
     */
    val ErrorContainer = Color(0x29FF4F87)

    // Material 3 surface family, mapped onto the palette above.
    val SurfaceDim = DisabledSurface
    val SurfaceBright = SurfaceRaised
    /**
     * Lowest and the default container both map to Surface, so they render the same; Low uses the
     * darker SurfaceSubtle.
     */
    val SurfaceContainerLowest = Surface
    val SurfaceContainerLow = SurfaceSubtle
    val SurfaceContainer = Surface
    val SurfaceContainerHigh = SurfaceRaised
    val SurfaceContainerHighest = PrimaryContainer

    val PrimaryFixed = PrimaryContainer
    val PrimaryFixedDim = Color(0xFF1B102D)
    val OnPrimaryFixed = TextPrimary
    val OnPrimaryFixedVariant = Color(0xFFD7BEFF)

    val SecondaryFixed = Color(0xFF102840)
    val SecondaryFixedDim = Color(0xFF0C1E31)
    val OnSecondaryFixed = TextPrimary
    val OnSecondaryFixedVariant = Color(0xFFA9D8FF)

    val TertiaryFixed = Color(0xFF0E2B25)
    val TertiaryFixedDim = Color(0xFF0A211C)
    val OnTertiaryFixed = TextPrimary
    val OnTertiaryFixedVariant = Color(0xFFA5F3D5)

    val CardShadowAmbient = Color(0x12000000)
    val CardShadowSpot = Color(0x243F1B78)
    val PressedOverlay = Color(0x1F000000)

    val PrimaryGradientStart = Color(0xFFFF2B8A)
    val PrimaryGradientCenter = Color(0xFF913DFF)
    val PrimaryGradientEnd = Color(0xFF287BFF)

    val BarGradientEnd = Color(0xFFB56DFF)
    val ChartGrid = Color(0xFF222B3B)
    val ChartOrange = Color(0xFFFF904D)
    val ChartAmber = AccentAmber
    val ChartNeutral = Color(0xFF8A91A3)
    /**
     * Six colors in series order; ChartAmber aliases AccentAmber, so the fifth series matches the
     * amber accent.
     */
    val ChartSeries: List<Color> = listOf(Primary, AccentBlue, AccentTeal, AccentRose, ChartAmber, ChartNeutral)
    val TimelineRail = AccentBlue.copy(alpha = LowIntensityAlpha)
    val PrimaryActionGlow = Primary.copy(alpha = PrimaryActionGlowAlpha)

    /**
     * The three colors are evenly spaced because no stop positions are given; start and end are in
     * pixels of the drawn area.
     */
    fun appBackgroundBrush(start: Offset, end: Offset): Brush {
        return Brush.linearGradient(
            colors = listOf(BackgroundTop, BackgroundCenter, BackgroundBottom),
            start = start,
            end = end,
        )
    }

    /**
     * A getter, so each read builds a new Brush instance.
     */
    val PrimaryActionBrush: Brush
        get() = Brush.horizontalGradient(
            colors = listOf(PrimaryGradientStart, PrimaryGradientCenter, PrimaryGradientEnd),
        )

    val BarBrush: Brush
        get() = Brush.horizontalGradient(
            colors = listOf(Primary, BarGradientEnd),
        )
}
