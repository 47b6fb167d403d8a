/*
 * Advances a seeded random sequence of shape pairs, a transition timer and two wrapping phases
 * from frame deltas, and reports them as an InkblotRenderState. advance clamps the delta and
 * speed, moves both phases and the timer, then rolls over each completed transition, drawing a new
 * distinct next index and a new duration. snapshot derives raw and eased progress without changing
 * any state. setPaused makes advance return snapshots until it is cleared. Every draw comes from
 * one Random built from seed, so the same seed and the same sequence of advance calls reproduce
 * the same shapes and durations.
 */
package com.example.inkblotengine.engine.internal.morph

import com.example.inkblotengine.engine.internal.InkblotRenderState
import kotlin.math.PI
import kotlin.random.Random

/**
 * Pure, non-Compose state machine for the continuous inkblot morph.
 *
 * It advances shape pairs, transition progress, organic distortion phase, and palette phase from
 * elapsed seconds.
 */
internal class InkblotMorphController(
    private val seed: Long,
    private val shapeCount: Int,
) {
    /**
     * init and the rollover loop both draw from this generator, so the order of those draws fixes
     * the whole sequence for a seed.
     */
    private val random = Random(seed)
    private var currentShapeIndex: Int
    private var nextShapeIndex: Int
    private var transitionElapsedSeconds = 0.0
    private var transitionDurationSeconds: Double
    private var distortionPhase: Double
    private var palettePhase: Double
    private var elapsedSeconds = 0.0

    private var isPaused = false

    init {
        // At least two shapes are needed so selectDifferentNext always has an index other than the
        // current one to return.
        require(shapeCount >= 2) { "shapeCount must be at least 2" }
        currentShapeIndex = random.nextInt(shapeCount)
        nextShapeIndex = selectDifferentNext(currentShapeIndex)
        transitionDurationSeconds = randomTransitionDuration()
        distortionPhase = randomCircularPhase()
        palettePhase = randomCircularPhase()
    }

    fun setPaused(paused: Boolean) {
        isPaused = paused
    }

    fun advance(frameDeltaSeconds: Float, speed: Float): InkblotRenderState {
        if (isPaused) return snapshot()

        // Example: a 0.25 s hitch at speed 10 becomes 0.1 × 4 = 0.4 s of animation time.
        val deltaSeconds = (safeFrameDelta(frameDeltaSeconds) * safeSpeed(speed)).toDouble()
        // A zero result comes from speed 0 or from a non-finite or non-positive delta, and it
        // leaves all state unchanged.
        if (deltaSeconds == 0.0) return snapshot()

        elapsedSeconds += deltaSeconds
        distortionPhase = advanceCircularPhase(distortionPhase, deltaSeconds, DISTORTION_PHASE_RATE)
        palettePhase = advanceCircularPhase(palettePhase, deltaSeconds, PALETTE_PHASE_RATE)
        transitionElapsedSeconds += deltaSeconds

        // Consume every transition boundary contained in the delta while preserving the
        // fractional overflow.
        while (transitionElapsedSeconds >= transitionDurationSeconds) {
            // Each duration is at least 3.5 s and one call adds at most 0.4 s, so the loop runs at
            // most once per call; e.g. 6.9 of 7.0 plus 0.4 leaves 0.3 s into the next pair.
            transitionElapsedSeconds -= transitionDurationSeconds
            currentShapeIndex = nextShapeIndex
            nextShapeIndex = selectDifferentNext(currentShapeIndex)
            transitionDurationSeconds = randomTransitionDuration()
        }

        return snapshot()
    }

    fun snapshot(): InkblotRenderState {
        // The clamp keeps progress within 0..1, and after any rollover elapsed time sits below the
        // duration.
        val rawProgress = (transitionElapsedSeconds / transitionDurationSeconds).coerceIn(0.0, 1.0).toFloat()
        return InkblotRenderState(
            currentShapeIndex = currentShapeIndex,
            nextShapeIndex = nextShapeIndex,
            rawProgress = rawProgress,
            easedProgress = quinticSmoothstep(rawProgress),
            elapsedSeconds = elapsedSeconds,
            seed = seed,
            distortionPhase = distortionPhase.boundedPhaseFloat(),
            palettePhase = palettePhase.boundedPhaseFloat(),
            transitionDurationSeconds = transitionDurationSeconds.toFloat(),
            isPaused = isPaused,
        )
    }

    private fun selectDifferentNext(currentIndex: Int): Int {
        // The draw comes from shapeCount − 1 slots, and values at or above currentIndex shift up
        // by one, which gives a uniform pick among the other indices; e.g. with 4 shapes and
        // current 2, the draws 0, 1, 2 map to 0, 1, 3.
        val candidate = random.nextInt(shapeCount - 1)
        return if (candidate >= currentIndex) candidate + 1 else candidate
    }

    private fun randomTransitionDuration(): Double =
        random.nextDouble(TRANSITION_DURATION_MIN, TRANSITION_DURATION_MAX)

    private fun randomCircularPhase(): Double = random.nextDouble(0.0, TAU)

    private fun advanceCircularPhase(
        phase: Double,
        deltaSeconds: Double,
        rate: Double,
    ): Double = (phase + deltaSeconds * rate) % TAU

    /**
     * A Double just below TAU can round up to TAU_FLOAT when converted, and this maps that case to
     * 0 so the reported phase stays below TAU_FLOAT.
     */
    private fun Double.boundedPhaseFloat(): Float =
        toFloat().let { value -> if (value < TAU_FLOAT) value else 0f }

    private fun safeFrameDelta(frameDeltaSeconds: Float): Float = when {
        // NaN and both infinities fail isFinite, so they are rejected before any comparison.
        !frameDeltaSeconds.isFinite() -> 0f
        frameDeltaSeconds <= 0f -> 0f
        else -> frameDeltaSeconds.coerceAtMost(MAX_FRAME_DELTA_SECONDS)
    }

    /**
     * A negative speed freezes the animation at 0, a speed above 4 is capped, and NaN or an
     * infinite speed gives 0.
     */
    private fun safeSpeed(speed: Float): Float =
        if (speed.isFinite()) speed.coerceIn(0f, MAX_SPEED) else 0f

    private companion object {
        /**
         * This caps each frame's delta, so a long stall moves the animation at most 0.4 s even at
         * top speed.
         */
        const val MAX_FRAME_DELTA_SECONDS = 0.1f
        const val MAX_SPEED = 4f
        const val TRANSITION_DURATION_MIN = 3.5
        const val TRANSITION_DURATION_MAX = 7.0
        const val DISTORTION_PHASE_RATE = 0.071
        const val PALETTE_PHASE_RATE = 0.043
        const val TAU: Double = PI * 2.0
        const val TAU_FLOAT: Float = 6.2831855f
    }
}
