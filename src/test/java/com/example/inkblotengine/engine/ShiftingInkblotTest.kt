/*
 * Renders InkblotHost under a manually driven clock and collects the debug info it reports for
 * each frame. The test then checks the seed, the easing and the hand-off from one shape to the
 * next.
 */
package com.example.inkblotengine.engine

import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.inkblotengine.engine.internal.InkblotDebugInfo
import com.example.inkblotengine.engine.internal.InkblotHost
import com.example.inkblotengine.engine.internal.morph.quinticSmoothstep
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class ShiftingInkblotTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun blotMorphsFromShapeToShapeWithEasedProgress() {
        val frames = mutableListOf<InkblotDebugInfo>()
        // Time moves only through advanceTimeBy, so the collected frames cover a fixed 10 seconds.
        compose.mainClock.autoAdvance = false
        compose.setContent {
            InkblotHost(Modifier.size(64.dp), InkblotRenderConfig(speed = 4f), seed = 7L, isPaused = false, debugSink = { frames += it })
        }
        compose.mainClock.advanceTimeBy(10_000)

        val first = frames.first()
        // The first frame starts a transition at zero progress between two different shapes.
        assertEquals(0f, first.rawProgress)
        assertNotEquals(first.currentShapeIndex, first.nextShapeIndex)
        assertTrue(frames.all { it.easedProgress == quinticSmoothstep(it.rawProgress) && it.effectiveSeed == 7L })
        // At speed 4 each 3.5-7 s transition passes in under 2 s, so the blot reaches new shapes.
        val changes = frames.zipWithNext().filter { (a, b) -> a.currentShapeIndex != b.currentShapeIndex }
        assertTrue(changes.size >= 2)
        // Each change must land on the shape that the previous frame named as next.
        changes.forEach { (a, b) -> assertEquals(a.nextShapeIndex, b.currentShapeIndex) }
        assertEquals(0.5f, quinticSmoothstep(0.5f))
        // The curve is symmetric about the middle and slower than linear near both ends.
        assertTrue(quinticSmoothstep(0.1f) < 0.1f && quinticSmoothstep(0.9f) > 0.9f)
    }
}
