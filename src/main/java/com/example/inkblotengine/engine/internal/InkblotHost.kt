/*
 * Shows an animated inkblot morph in Compose by wiring together a shape library built from the
 * current resources, a morph controller keyed by the seed, and a renderer. While the lifecycle is
 * at least STARTED, a frame loop reads the latest pause flag and speed through updated-state
 * snapshots. It turns each frame timestamp into a delta and either advances the controller or just
 * reads it. The result goes into renderState, which triggers recomposition and a new Render call.
 * When a debug sink is given, debug info is passed to it after each committed composition.
 */
package com.example.inkblotengine.engine.internal

import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.example.inkblotengine.engine.InkblotRenderConfig
import com.example.inkblotengine.engine.internal.config.sanitized
import com.example.inkblotengine.engine.internal.morph.FrameTimeTracker
import com.example.inkblotengine.engine.internal.morph.InkblotMorphController
import com.example.inkblotengine.engine.internal.render.rememberInkblotRenderer
import com.example.inkblotengine.engine.internal.shape.InkblotShapeLibrary
import kotlin.random.Random

@Composable
internal fun InkblotHost(
    modifier: Modifier,
    config: InkblotRenderConfig,
    seed: Long?,
    isPaused: Boolean,
    debugSink: ((InkblotDebugInfo) -> Unit)? = null,
    frameSink: (() -> Unit)? = null,
    shapeLibraryFactory: (Resources) -> InkblotShapeLibrary = remember { { InkblotShapeLibrary(it) } },
) {
    val resources = LocalResources.current
    // The library is rebuilt only when resources change, and the DisposableEffect keyed on the
    // same library disposes the old instance.
    val shapeLibrary = remember(resources) { shapeLibraryFactory(resources) }
    // Fallback seed is chosen once and kept across recompositions.
    val rememberedRandomSeed = remember { Random.nextLong() }
    val effectiveSeed = seed ?: rememberedRandomSeed
    // A changed seed creates a fresh controller, which resets renderState through its key and
    // restarts both LaunchedEffects. Calling setPaused here makes the first snapshot match the
    // current pause flag.
    val controller = remember(effectiveSeed) {
        InkblotMorphController(effectiveSeed, shapeLibrary.shapeCount).apply {
            setPaused(isPaused)
        }
    }
    var renderState by remember(controller) { mutableStateOf(controller.snapshot()) }
    // This is sanitized on every recomposition, and the frame loop reads it through
    // configSnapshot, so a config change does not restart the loop.
    val safeConfig = config.sanitized()
    val configSnapshot by rememberUpdatedState(safeConfig)
    val pauseSnapshot by rememberUpdatedState(isPaused)
    val frameSinkSnapshot by rememberUpdatedState(frameSink)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val renderer = rememberInkblotRenderer()

    DisposableEffect(shapeLibrary) {
        onDispose {
            shapeLibrary.dispose()
        }
    }

    // This applies pause changes even while the frame loop is stopped below STARTED, so the
    // rendered state still follows the flag.
    LaunchedEffect(controller, isPaused) {
        controller.setPaused(isPaused)
        renderState = controller.snapshot()
    }

    LaunchedEffect(controller, lifecycle) {
        // The loop is cancelled on leaving STARTED and restarted on return, each time with a new
        // FrameTimeTracker.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            val frameTimeTracker = FrameTimeTracker()
            while (true) {
                withFrameNanos { frameNanos ->
                    val paused = pauseSnapshot
                    controller.setPaused(paused)

                    val deltaSeconds = frameTimeTracker.nextDeltaSeconds(
                        frameNanos = frameNanos,
                        isPaused = paused,
                    )

                    // When the tracker gives no positive delta, the controller is only read, not
                    // advanced, so progress holds.
                    renderState = if (deltaSeconds > 0f) {
                        controller.advance(
                            frameDeltaSeconds = deltaSeconds,
                            speed = configSnapshot.speed,
                        )
                    } else {
                        controller.snapshot()
                    }

                    // This runs once per frame, after renderState has been updated.
                    frameSinkSnapshot?.invoke()
                }
            }
        }
    }

    renderer.Render(
        state = renderState,
        shapeLibrary = shapeLibrary,
        modifier = modifier,
        config = safeConfig,
    )

    // Without a sink the function returns here, so no debug object is built.
    val emitDebugInfo = debugSink ?: return
    val debugInfo = InkblotDebugInfo(
        backend = renderer.backend,
        currentShapeIndex = renderState.currentShapeIndex,
        nextShapeIndex = renderState.nextShapeIndex,
        rawProgress = renderState.rawProgress,
        easedProgress = renderState.easedProgress,
        effectiveSeed = renderState.seed,
        transitionDurationSeconds = renderState.transitionDurationSeconds,
        isPaused = renderState.isPaused,
    )
    // SideEffect runs only after the composition commits, so the sink receives values matching
    // what was just rendered.
    SideEffect {
        emitDebugInfo(debugInfo)
    }
}
