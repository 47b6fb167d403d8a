/*
 * Resolves each accent to its color set: a when picks accent, container and content from
 * SyncPointColors, then border and glow are the accent color at theme alphas.
 */
package com.dalvano.app.core.designsystem.theme

internal fun SyncPointAccent.colors():SyncPointAccentColors {
    val (accent, container, content) = when (this) {
        // Violet uses primary for both accent and content; the other accents take content from a
        // functional color.
        SyncPointAccent.Violet -> Triple(
            SyncPointColors.primary,
            SyncPointColors.primaryContainer,
            SyncPointColors.primary,
        )
        SyncPointAccent.Blue -> Triple(
            SyncPointColors.accentBlue,
            SyncPointColors.accentBlueContainer,
            SyncPointColors.functionalBlue,
        )
        SyncPointAccent.Rose -> Triple(
            SyncPointColors.accentRose,
            SyncPointColors.accentRoseContainer,
            SyncPointColors.functionalRose,
        )
        SyncPointAccent.Teal -> Triple(
            SyncPointColors.accentTeal,
            SyncPointColors.accentTealContainer,
            SyncPointColors.functionalTeal,
        )
        SyncPointAccent.Amber -> Triple(
            SyncPointColors.accentAmber,
            SyncPointColors.accentAmberContainer,
            SyncPointColors.functionalAmber,
        )
    }
    return SyncPointAccentColors(
        accent = accent,
        container = container,
        content = content,
        border = accent.copy(alpha = SyncPointColors.semanticBorderAlpha),
        glow = accent.copy(alpha = SyncPointColors.semanticGlowAlpha),
    )
}

/**
 * JvmName avoids a JVM signature clash, since the extension above also compiles to a static
 * colors(SyncPointAccent) in this file's class.
 */
@JvmName("accentColorsOf")
internal fun colors(accent: SyncPointAccent): SyncPointAccentColors = accent.colors()
