/*
 * An immutable snapshot pairing the render backend with transition state: the two shape indices,
 * raw and eased progress, seed, duration and pause flag.
 */
package com.example.inkblotengine.engine.internal

import com.example.inkblotengine.engine.internal.render.InkblotBackend

internal data class InkblotDebugInfo(
    val backend: InkblotBackend,
    val currentShapeIndex: Int,
    val nextShapeIndex: Int,
    val rawProgress: Float,
    val easedProgress: Float,
    val effectiveSeed: Long,
    val transitionDurationSeconds: Float,
    val isPaused: Boolean
)
