/*
 * Returns a copy of a render config with four tuning values clamped into fixed ranges.
 */
package com.example.inkblotengine.engine.internal.config

import com.example.inkblotengine.engine.InkblotRenderConfig

/**
 * Example: speed 7 becomes 4 and glowIntensity -0.5 becomes 0; other fields copy through
 * unchanged.
 */
internal fun InkblotRenderConfig.sanitized(): InkblotRenderConfig = copy(
    speed = speed.sanitize(0f, 4f),
    glowIntensity = glowIntensity.sanitize(0f, 3f),
    distortionStrength = distortionStrength.sanitize(0f, 2f),
    visualIntensity = visualIntensity.sanitize(0f, 2.5f)
)

// Non-finite values (NaN or infinity) fall back to 1.
private fun Float.sanitize(minimum: Float, maximum: Float): Float =
    if (isFinite()) coerceIn(minimum, maximum) else 1f
