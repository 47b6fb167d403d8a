/*
 * Holds the five colors one accent resolves to, compared by value.
 */
package com.dalvano.app.core.designsystem.theme

import androidx.compose.ui.graphics.Color

internal data class SyncPointAccentColors(
    val accent: Color,
    val container: Color,
    val content: Color,
    val border: Color,
    val glow: Color,
)
