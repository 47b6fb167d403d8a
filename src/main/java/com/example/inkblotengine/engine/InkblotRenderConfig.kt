/*
 * Immutable render settings: every float defaults to 1f, and the palette defaults to the shared
 * default.
 */
package com.example.inkblotengine.engine

data class InkblotRenderConfig(
    val speed: Float = 1f,
    val glowIntensity: Float = 1f,
    val distortionStrength: Float = 1f,
    val visualIntensity: Float = 1f,
    val palette: InkblotPalette = InkblotPalette.Default
)
