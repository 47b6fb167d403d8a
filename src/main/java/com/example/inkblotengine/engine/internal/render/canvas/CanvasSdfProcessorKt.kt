@file:JvmName("CanvasSdfProcessorKt")

package com.example.inkblotengine.engine.internal.render.canvas

import kotlin.math.roundToInt

/**
 * Progress is clamped, so blending 100 and 200 at 0.25 gives 125.
 */
internal fun blendSdfByte(first: Int, second: Int, progress: Float): Int {
    val value = first + (second - first) * progress.coerceIn(0f, 1f)
    return value.roundToInt().coerceIn(0, 255)
}
