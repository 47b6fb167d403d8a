package com.example.inkblotengine.engine.internal.morph

/**
 * Quintic Hermite smoothstep for normalized transition progress.
 *
 * The curve has zero slope at both endpoints, providing a smooth ease-in and ease-out.
 */
internal fun quinticSmoothstep(input: Float): Float {
    val clamped = input.coerceIn(0f, 1f)
    // Preserve endpoints exactly before the polynomial path.
    if (clamped == 0f || clamped == 1f) return clamped

    // The polynomial is evaluated in Double to limit rounding error.
    val x = clamped.toDouble()
    val eased = when {
        x <= 0.5 -> quinticPolynomial(x)
        // Mirror the lower branch to guarantee exact symmetry around the center.
        else -> 1.0 - quinticPolynomial(1.0 - x)
    }
    // Clamp again because rounding can push the result just outside 0..1.
    return eased.toFloat().coerceIn(0f, 1f)
}

/**
 * For example, x = 0.5 gives 0.125 * ((3 - 15) * 0.5 + 10) = 0.5.
 */
private fun quinticPolynomial(x: Double): Double = x * x * x * ((6.0 * x - 15.0) * x + 10.0)
