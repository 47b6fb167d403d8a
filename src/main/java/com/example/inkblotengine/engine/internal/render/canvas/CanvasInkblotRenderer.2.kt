package com.example.inkblotengine.engine.internal.render.canvas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import com.example.inkblotengine.engine.internal.shape.InkblotShapeLibrary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds the Canvas SDF for the shape at [index] on the default dispatcher.
 */
internal val defaultCanvasSdfLoader:
    suspend (InkblotShapeLibrary, Int) -> ByteArray = { shapeLibrary, index ->
    withContext(Dispatchers.Default) {
        shapeLibrary.canvasSdf(index)
    }
}

@Composable
internal fun loadCanvasSdf(
    shapeLibrary: InkblotShapeLibrary,
    index: Int,
    loadSdf: suspend (InkblotShapeLibrary, Int) -> ByteArray,
): CanvasSdfLoadState =
    produceState(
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
            // Coroutines cancel with this type. A key change then stops the producer instead of
            // recording a Failed state.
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
        // produceState keeps its previous value when the keys change, so the result for the old
        // library or index stays visible until the new load finishes. Matching by identity and
        // index keeps that stale SDF from being drawn.
        it.shapeLibrary === shapeLibrary && it.index == index
    }?.sdf

internal fun CanvasSdfLoadState.failureFor(
    shapeLibrary: InkblotShapeLibrary,
    index: Int,
): IllegalStateException? =
    (this as? CanvasSdfLoadState.Failed)?.takeIf {
        it.shapeLibrary === shapeLibrary && it.index == index
    }?.error
