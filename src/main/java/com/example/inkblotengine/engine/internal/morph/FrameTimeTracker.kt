package com.example.inkblotengine.engine.internal.morph

/**
 * Converts animation frame timestamps in nanoseconds into per-frame delta seconds.
 */
internal class FrameTimeTracker {

    private var previousFrameNanos: Long? = null

    /**
     * Returns the elapsed seconds since the previous non-paused frame.
     *
     * A paused frame always resets the baseline and returns `0f`, preventing a later resume from
     * applying the entire paused duration as one large animation step.
     */
    fun nextDeltaSeconds(frameNanos: Long, isPaused: Boolean): Float {
        if (isPaused) {
            reset()
            return 0f
        }

        val previousNanos = previousFrameNanos
        // Store the timestamp before the checks below, so the first frame and any out-of-order
        // frame still become the new baseline.
        previousFrameNanos = frameNanos

        if (previousNanos == null) return 0f

        val deltaNanos = frameNanos - previousNanos
        // A repeated or backwards timestamp yields no step instead of a negative one.
        if (deltaNanos <= 0L) return 0f

        // For example, 16_666_667 ns gives about 0.0167 s.
        return deltaNanos.toFloat() / NanosecondsPerSecond
    }

    /**
     * Clears the stored frame timestamp so the next active frame starts a fresh timing baseline.
     */
    internal fun reset() {
        previousFrameNanos = null
    }

    private companion object {
        const val NanosecondsPerSecond: Float = 1_000_000_000f
    }
}
