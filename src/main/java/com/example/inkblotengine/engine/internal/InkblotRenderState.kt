/*
 * An immutable per-frame snapshot holding the shape indices, raw and eased transition progress,
 * elapsed time, seed, distortion and palette phases, and pause state.
 */
package com.example.inkblotengine.engine.internal

internal data class InkblotRenderState(
    val currentShapeIndex: Int,
    val nextShapeIndex: Int,
    val rawProgress: Float,
    val easedProgress: Float,
    val elapsedSeconds: Double,
    val seed: Long,
    val distortionPhase: Float,
    val palettePhase: Float,
    val transitionDurationSeconds: Float,
    val isPaused: Boolean
)
