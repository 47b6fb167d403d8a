/*
 * Renders the inkblot on the CPU. Two produceState loads fetch the SDF bytes for the current and
 * next shape indices. Each Canvas draw asks CanvasSdfProcessor for a fixed 256x256 pixel frame,
 * copies it into one reused bitmap and scales it to the canvas size. Load states carry the library
 * instance and index they were built for, so a result from an earlier library or index is ignored
 * rather than drawn.
 */
package com.example.inkblotengine.engine.internal.render.canvas

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.IntSize
import com.example.inkblotengine.engine.InkblotRenderConfig
import com.example.inkblotengine.engine.internal.InkblotRenderState
import com.example.inkblotengine.engine.internal.render.InkblotBackend
import com.example.inkblotengine.engine.internal.render.InkblotRenderer
import com.example.inkblotengine.engine.internal.shape.InkblotShapeLibrary
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * loadSdf can be replaced, for example by a test. The default builds the SDF with canvasSdf on
 * Dispatchers.Default.
 */
internal class CanvasInkblotRenderer(
    private val loadSdf: suspend (InkblotShapeLibrary, Int) -> ByteArray = defaultCanvasSdfLoader
) : InkblotRenderer {

    private companion object {
        const val OUTPUT_SIZE = 256
    }

    override val backend: InkblotBackend = InkblotBackend.Canvas

    @Composable
    override fun Render(
        state: InkblotRenderState,
        shapeLibrary: InkblotShapeLibrary,
        modifier: Modifier,
        config: InkblotRenderConfig
    ) {
        // Keyed on shapeLibrary, so a new library gets a fresh processor and bitmap.
        val processor = remember(shapeLibrary) { CanvasSdfProcessor(OUTPUT_SIZE) }
        val outputBitmap = remember(shapeLibrary) {
            Bitmap.createBitmap(OUTPUT_SIZE, OUTPUT_SIZE, Bitmap.Config.ARGB_8888)
        }
        val outputImage = remember(outputBitmap) { outputBitmap.asImageBitmap() }
        val currentLoad = loadCanvasSdf(
            shapeLibrary = shapeLibrary,
            index = state.currentShapeIndex,
            loadSdf = loadSdf
        )
        val nextLoad = loadCanvasSdf(
            shapeLibrary = shapeLibrary,
            index = state.nextShapeIndex,
            loadSdf = loadSdf
        )
        // A failure that matches the current library and index is thrown during composition
        // instead of being drawn around.
        currentLoad.failureFor(shapeLibrary, state.currentShapeIndex)?.let { throw it }
        nextLoad.failureFor(shapeLibrary, state.nextShapeIndex)?.let { throw it }
        // Either load may already hold the other shape's SDF, so fall back to it.
        val currentSdf = currentLoad.sdfFor(shapeLibrary, state.currentShapeIndex)
            ?: nextLoad.sdfFor(shapeLibrary, state.currentShapeIndex)
        // After the morph advances, the new current index is the old next index. nextLoad may
        // still hold Ready bytes for it while currentLoad reloads, so the draw continues without a
        // blank frame.
        val nextSdf = nextLoad.sdfFor(shapeLibrary, state.nextShapeIndex)
            ?: currentLoad.sdfFor(shapeLibrary, state.nextShapeIndex)
        // Runs when the bitmap key changes or the renderer leaves composition, so each replaced
        // bitmap is recycled.
        DisposableEffect(outputBitmap) { onDispose { outputBitmap.recycle() } }

        Canvas(modifier = modifier) {
            // Nothing is drawn until the current SDF is ready. If only the next SDF is missing,
            // the shape morphs with itself.
            val shapeA = currentSdf ?: return@Canvas
            // A zero, negative or non-finite size skips the frame before any pixel work.
            if (size.width <= 0f || size.height <= 0f || !size.width.isFinite() || !size.height.isFinite()) {
                return@Canvas
            }
            val pixels = processor.render(
                first = shapeA,
                second = nextSdf ?: shapeA,
                state = state,
                config = config
            )
            // The stride is OUTPUT_SIZE, so pixels must hold at least 256 * 256 ints.
            outputBitmap.setPixels(pixels, 0, OUTPUT_SIZE, 0, 0, OUTPUT_SIZE, OUTPUT_SIZE)
            // The square frame is stretched to the full canvas width and height without preserving
            // its aspect ratio.
            drawImage(
                image = outputImage,
                dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()),
                filterQuality = FilterQuality.Medium
            )
        }
    }
}

/**
 * Builds the Canvas SDF for the shape at [index] on the default dispatcher.
 */
internal val defaultCanvasSdfLoader:
    suspend (InkblotShapeLibrary, Int) -> ByteArray = { shapeLibrary, index ->
    withContext(Dispatchers.Default) {
        shapeLibrary.canvasSdf(index)
    }
}

/**
 * The value starts as Loading and restarts its producer whenever shapeLibrary or index changes.
 */
@Composable
internal fun loadCanvasSdf(
    shapeLibrary: InkblotShapeLibrary,
    index: Int,
    loadSdf: suspend (InkblotShapeLibrary, Int) -> ByteArray,
): CanvasSdfLoadState =
    produceState<CanvasSdfLoadState>(
        initialValue = CanvasSdfLoadState.Loading,
        shapeLibrary,
        index,
    ) {
        // Cancellation is rethrown; any other failure is kept as a Failed state.
        value = try {
            CanvasSdfLoadState.Ready(
                shapeLibrary = shapeLibrary,
                index = index,
                sdf = loadSdf(shapeLibrary, index),
            )
        } catch (error: CancellationException) {
            // Rethrowing lets a restarted or departed producer cancel normally instead of being
            // recorded as Failed.
            throw error
        } catch (error: Throwable) {
            CanvasSdfLoadState.Failed(
                shapeLibrary = shapeLibrary,
                index = index,
                error = IllegalStateException(
                    "Unable to prepare Canvas SDF at index $index",
                    error,
                ),
            )
        }
    }.value

internal fun CanvasSdfLoadState.sdfFor(
    shapeLibrary: InkblotShapeLibrary,
    index: Int,
): ByteArray? =
    (this as? CanvasSdfLoadState.Ready)?.takeIf {
        // Reference equality means an equal but different library instance still counts as a
        // mismatch.
        it.shapeLibrary === shapeLibrary && it.index == index
    }?.sdf

internal fun CanvasSdfLoadState.failureFor(
    shapeLibrary: InkblotShapeLibrary,
    index: Int,
): IllegalStateException? =
    (this as? CanvasSdfLoadState.Failed)?.takeIf {
        it.shapeLibrary === shapeLibrary && it.index == index
    }?.error
