/*
 * Turns two byte distance fields into one ARGB frame that morphs between them. render first
 * refills four lookup tables from the state's phases: two warp-offset tables and two palette-wave
 * tables. For each pixel it then samples both fields at a warped position and blends them by eased
 * progress. The blended distance becomes coverage, a contour band and an outer glow. Colors are
 * mixed as packed RGB, and alpha and intensity are applied last. Every buffer is sized once from
 * size and reused on each call.
 */
package com.example.inkblotengine.engine.internal.render.canvas

import androidx.compose.ui.graphics.toArgb
import com.example.inkblotengine.engine.InkblotRenderConfig
import com.example.inkblotengine.engine.internal.InkblotRenderState
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * size is the edge length of the square fields, and both inputs must hold size*size bytes in
 * row-major order.
 */
internal class CanvasSdfProcessor(
    private val size: Int = DEFAULT_SIZE,
) {
    init {
        // At least 2 keeps size - 1 nonzero, because prepareWarp divides by it.
        require(size >= 2) { "Canvas SDF size must be at least 2; was $size" }
    }

    /**
     * Output buffer, reused across calls: render returns this same array, so the next call
     * overwrites what a caller holds.
     */
    private val pixels = IntArray(size * size)
    /**
     * Indexed by row: it shifts sampleX for every pixel in row y, and shifts sampleY by a quarter
     * of that.
     */
    private val horizontalWarp = FloatArray(size)
    /**
     * Indexed by column: it shifts sampleY for every pixel in column x, and shifts sampleX by a
     * quarter of that.
     */
    private val verticalWarp = FloatArray(size)
    /**
     * The two palette waves are multiplied per pixel, so color varies along both axes without
     * trigonometry in the inner loop.
     */
    private val paletteXWave = FloatArray(size)
    private val paletteYWave = FloatArray(size)

    fun render(
        first: ByteArray,
        second: ByteArray,
        state: InkblotRenderState,
        config: InkblotRenderConfig,
    ): IntArray {
        require(first.size == pixels.size) {
            "First Canvas SDF has ${first.size} values; expected ${pixels.size}"
        }
        require(second.size == pixels.size) {
            "Second Canvas SDF has ${second.size} values; expected ${pixels.size}"
        }

        // Both tables must be refreshed before the loop, which only reads them.
        prepareWarp(state.distortionPhase, config.distortionStrength)
        preparePaletteWaves(state.palettePhase)

        // Clamping keeps the blend from extrapolating past either shape.
        val progress = state.easedProgress.coerceIn(0f, 1f)
        val palette = config.palette
        val interior = palette.interior.toArgb()
        val deepPurple = palette.deepPurple.toArgb()
        val violet = palette.violet.toArgb()
        val hotViolet = palette.hotViolet.toArgb()
        val electricBlue = palette.electricBlue.toArgb()
        val cyan = palette.cyanHighlight.toArgb()

        for (y in 0 until size) {
            for (x in 0 until size) {
                // Example with horizontalWarp[y] = 2 and verticalWarp[x] = -4: sampleX = x + 2 - 1
                // = x + 1. Clamping pins samples near the edges to the border.
                val sampleX = (x + horizontalWarp[y] + verticalWarp[x] * CROSS_WARP_RATIO)
                    .coerceIn(0f, (size - 1).toFloat())
                val sampleY = (y + verticalWarp[x] + horizontalWarp[y] * CROSS_WARP_RATIO)
                    .coerceIn(0f, (size - 1).toFloat())

                val firstDistance = sampleBilinear(first, sampleX, sampleY)
                val secondDistance = sampleBilinear(second, sampleX, sampleY)
                val interpolatedDistance = firstDistance + (secondDistance - firstDistance) * progress
                // Negative inside the shape, positive outside; the stored contour sits at CONTOUR_VALUE.
                val signedDistance = (interpolatedDistance - CONTOUR_VALUE) / SDF_SPREAD

                // Example: a blended value of 224 gives (224 - 128) / 96 = 1.0, well outside. A
                // value of 128 gives 0, where coverage is 0.5. Coverage falls from 1 to 0 as
                // signedDistance goes from -0.025 to 0.025.
                val coverage = 1f - smoothstep(-ANTIALIAS_WIDTH, ANTIALIAS_WIDTH, signedDistance)
                // Equals 1 on the contour and decays on both sides; at |signedDistance| = 0.1 it
                // is exp(-1.8), about 0.165.
                val boundary = exp(-abs(signedDistance) * CONTOUR_FALLOFF)
                val outerGlow = if (signedDistance > 0f) exp(-signedDistance * GLOW_FALLOFF) else 0f

                // Reaches 1, the full interior color, at signedDistance -1, which is 96 byte units
                // inside. Outside it is 0, giving deepPurple.
                val interiorDepth = (-signedDistance).coerceIn(0f, 1f)
                val interiorColor = mixRgb(deepPurple, interior, interiorDepth)

                // The wave product lies in -1..1, so paletteMix lies in 0..1.
                val paletteMix = 0.5f + 0.5f * paletteXWave[x] * paletteYWave[y]
                val glowColor = run {
                    val primary = mixRgb(violet, electricBlue, paletteMix)
                    val withHot = mixRgb(primary, hotViolet, 0.45f * (1f - paletteMix))
                    mixRgb(withHot, cyan, 0.65f * paletteMix * paletteMix)
                }

                val boundaryMix = (boundary * (0.7f + 0.2f * config.glowIntensity)).coerceIn(0f, 1f)
                val color = mixRgb(interiorColor, glowColor, boundaryMix)
                // The boundary and glow terms let alpha exceed coverage outside the shape, so the
                // glow shows past the edge.
                val alpha = (coverage + boundary * 0.35f * config.glowIntensity +
                    outerGlow * 0.22f * config.glowIntensity).coerceIn(0f, 1f)

                pixels[y * size + x] = withAlphaAndIntensity(color, alpha, config.visualIntensity)
            }
        }

        return pixels
    }

    private fun prepareWarp(phase: Float, strength: Float) {
        // Amplitude is in pixels, so a strength of 0 removes the warp. t runs from 0 to 1
        // inclusive.
        val amplitude = WARP_AMPLITUDE * strength
        for (index in 0 until size) {
            val t = index / (size - 1).toFloat()
            horizontalWarp[index] = sin(TAU * t * WARP_X_FREQUENCY + phase) * amplitude
            verticalWarp[index] = cos(TAU * t * WARP_Y_FREQUENCY - phase) * amplitude
        }
    }

    private fun preparePaletteWaves(phase: Float) {
        for (index in 0 until size) {
            // Here t runs from 0 to just under 1. Phase is added in one wave and subtracted in the
            // other, so the two drift in opposite directions as it grows.
            val t = index / size.toFloat()
            paletteXWave[index] = sin(TAU * t * PALETTE_X_FREQUENCY + phase)
            paletteYWave[index] = cos(TAU * t * PALETTE_Y_FREQUENCY - phase)
        }
    }

    /**
     * Example: x = 2.25 gives left 2, right 3 and weights 0.75 and 0.25. On the last row or
     * column, right or bottom collapses onto the same index, and the weight there is 0 because
     * coordinates are clamped to size - 1.
     */
    private fun sampleBilinear(source: ByteArray, x: Float, y: Float): Float {
        val left = floor(x).toInt().coerceIn(0, size - 1)
        val top = floor(y).toInt().coerceIn(0, size - 1)
        val right = (left + 1).coerceAtMost(size - 1)
        val bottom = (top + 1).coerceAtMost(size - 1)
        val tx = x - left
        val ty = y - top

        val topValue = source[top * size + left].unsigned() * (1f - tx) +
            source[top * size + right].unsigned() * tx
        val bottomValue = source[bottom * size + left].unsigned() * (1f - tx) +
            source[bottom * size + right].unsigned() * tx

        return topValue * (1f - ty) + bottomValue * ty
    }

    /**
     * Field bytes hold 0..255; without the mask, values above 127 would read as negative.
     */
    private fun Byte.unsigned(): Int = toInt() and 0xFF

    /**
     * Returns 0 below edge0 and 1 above edge1, with a smooth cubic in between.
     */
    private fun smoothstep(edge0: Float, edge1: Float, value: Float): Float {
        val x = ((value - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
        return x * x * (3f - 2f * x)
    }

    /**
     * Blends RGB only; the result's alpha byte is 0 until withAlphaAndIntensity sets it. Example:
     * 0x000000 and 0xFF0000 at 0.5 give red 127.5, which rounds to 128.
     */
    private fun mixRgb(first: Int, second: Int, amount: Float): Int {
        val t = amount.coerceIn(0f, 1f)
        val firstRed = (first shr 16) and 0xFF
        val firstGreen = (first shr 8) and 0xFF
        val firstBlue = first and 0xFF
        val secondRed = (second shr 16) and 0xFF
        val secondGreen = (second shr 8) and 0xFF
        val secondBlue = second and 0xFF

        val red = (firstRed + (secondRed - firstRed) * t).roundToInt()
        val green = (firstGreen + (secondGreen - firstGreen) * t).roundToInt()
        val blue = (firstBlue + (secondBlue - firstBlue) * t).roundToInt()
        return (red shl 16) or (green shl 8) or blue
    }

    /**
     * Intensity scales the color channels only, and values above 1 saturate. For example, red 200
     * at intensity 1.5 gives 300, which is clamped to 255.
     */
    private fun withAlphaAndIntensity(rgb: Int, alpha: Float, intensity: Float): Int {
        val red = ((((rgb shr 16) and 0xFF) * intensity).roundToInt()).coerceIn(0, 255)
        val green = ((((rgb shr 8) and 0xFF) * intensity).roundToInt()).coerceIn(0, 255)
        val blue = (((rgb and 0xFF) * intensity).roundToInt()).coerceIn(0, 255)
        val outputAlpha = (alpha * 255f).roundToInt().coerceIn(0, 255)
        return (outputAlpha shl 24) or (red shl 16) or (green shl 8) or blue
    }

    private companion object {
        const val DEFAULT_SIZE: Int = 256
        const val SDF_SPREAD: Float = 96f
        const val CONTOUR_VALUE: Float = 128f
        const val ANTIALIAS_WIDTH: Float = 0.025f
        const val CONTOUR_FALLOFF: Float = 18f
        const val GLOW_FALLOFF: Float = 6f

        const val TAU: Float = 6.2831855f
        const val WARP_AMPLITUDE: Float = 3f
        const val WARP_X_FREQUENCY: Float = 1.7f
        const val WARP_Y_FREQUENCY: Float = 1.3f
        const val CROSS_WARP_RATIO: Float = 0.25f
        const val PALETTE_X_FREQUENCY: Float = 0.73f
        const val PALETTE_Y_FREQUENCY: Float = 0.41f
    }
}

/**
 * Example: 100 and 200 at progress 0.25 give 125. Progress is clamped to 0..1 and the result to
 * the byte range.
 */
internal fun blendSdfByte(first: Int, second: Int, progress: Float): Int {
    val value = first + (second - first) * progress.coerceIn(0f, 1f)
    return value.roundToInt().coerceIn(0, 255)
}
