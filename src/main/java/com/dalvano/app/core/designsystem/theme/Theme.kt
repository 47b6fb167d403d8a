/*
 * Builds the app's Material 3 theme from SyncPoint color, shape and typography tokens. A single
 * dark color scheme maps each Material role to a SyncPointColors token. SyncPointTheme creates the
 * dimensions, derives component shapes from them and then Material shapes from those component
 * shapes. It provides the dimensions and component shapes through composition locals and wraps the
 * content in MaterialTheme. The shapes must be built in that order because each step takes the
 * previous step's result.
 */
package com.dalvano.app.core.designsystem.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember

/**
 * Text on the filled primary, secondary, tertiary and error colors uses the surface token. The
 * secondary and tertiary containers reuse their base color for their text. The inverse pair swaps
 * textPrimary and surface.
 */
val SyncPointDarkColorScheme = darkColorScheme(
    primary = SyncPointColors.primary,
    onPrimary = SyncPointColors.surface,
    primaryContainer = SyncPointColors.primaryContainer,
    onPrimaryContainer = SyncPointColors.onPrimaryContainer,
    inversePrimary = SyncPointColors.primaryLight,
    secondary = SyncPointColors.functionalBlue,
    onSecondary = SyncPointColors.surface,
    secondaryContainer = SyncPointColors.accentBlueContainer,
    onSecondaryContainer = SyncPointColors.functionalBlue,
    tertiary = SyncPointColors.functionalTeal,
    onTertiary = SyncPointColors.surface,
    tertiaryContainer = SyncPointColors.accentTealContainer,
    onTertiaryContainer = SyncPointColors.functionalTeal,
    background = SyncPointColors.backgroundCenter,
    onBackground = SyncPointColors.textPrimary,
    surface = SyncPointColors.surface,
    onSurface = SyncPointColors.textPrimary,
    surfaceVariant = SyncPointColors.surfaceSubtle,
    onSurfaceVariant = SyncPointColors.textSecondary,
    surfaceTint = SyncPointColors.primary,
    inverseSurface = SyncPointColors.textPrimary,
    inverseOnSurface = SyncPointColors.surface,
    error = SyncPointColors.error,
    onError = SyncPointColors.surface,
    errorContainer = SyncPointColors.errorContainer,
    onErrorContainer = SyncPointColors.error,
    outline = SyncPointColors.outline,
    outlineVariant = SyncPointColors.divider,
    scrim = SyncPointColors.textPrimary,
    surfaceBright = SyncPointColors.surfaceBright,
    surfaceContainer = SyncPointColors.surfaceContainer,
    surfaceContainerHigh = SyncPointColors.surfaceContainerHigh,
    surfaceContainerHighest = SyncPointColors.surfaceContainerHighest,
    surfaceContainerLow = SyncPointColors.surfaceContainerLow,
    surfaceContainerLowest = SyncPointColors.surfaceContainerLowest,
    surfaceDim = SyncPointColors.surfaceDim,
    primaryFixed = SyncPointColors.primaryFixed,
    primaryFixedDim = SyncPointColors.primaryFixedDim,
    onPrimaryFixed = SyncPointColors.onPrimaryFixed,
    onPrimaryFixedVariant = SyncPointColors.onPrimaryFixedVariant,
    secondaryFixed = SyncPointColors.secondaryFixed,
    secondaryFixedDim = SyncPointColors.secondaryFixedDim,
    onSecondaryFixed = SyncPointColors.onSecondaryFixed,
    onSecondaryFixedVariant = SyncPointColors.onSecondaryFixedVariant,
    tertiaryFixed = SyncPointColors.tertiaryFixed,
    tertiaryFixedDim = SyncPointColors.tertiaryFixedDim,
    onTertiaryFixed = SyncPointColors.onTertiaryFixed,
    onTertiaryFixedVariant = SyncPointColors.onTertiaryFixedVariant
)

@Composable
fun SyncPointTheme(content: @Composable () -> Unit) {
    // Only a dark color scheme is provided. Reusable system tokens are
    // installed once here and exposed through composition locals.
    val dimensions = remember { SyncPointDimensions() }
    // remember has no keys, so these objects are created once and kept while the theme stays in
    // the composition. The locals and MaterialTheme therefore receive the same instances on every
    // recomposition.
    val componentShapes = remember { syncPointComponentShapes(dimensions) }
    val materialShapes = remember { syncPointMaterialShapes(componentShapes) }
    // The locals are provided outside MaterialTheme, so the content sees these tokens alongside
    // the Material theme values.
    CompositionLocalProvider(
        LocalSyncPointDimensions provides dimensions,
        LocalSyncPointComponentShapes provides componentShapes
    ) {
        // The content lambda is passed straight through and runs inside both the locals and the
        // Material theme.
        MaterialTheme(
            colorScheme = SyncPointDarkColorScheme,
            shapes = materialShapes,
            typography = SyncPointTypography,
            content = content
        )
    }
}
