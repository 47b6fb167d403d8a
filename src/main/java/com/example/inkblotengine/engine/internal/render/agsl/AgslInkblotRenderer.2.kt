package com.example.inkblotengine.engine.internal.render.agsl

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.RuntimeShader
import android.graphics.Shader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember

import com.example.inkblotengine.engine.internal.render.InkblotRenderer
import com.example.inkblotengine.engine.internal.shape.InkblotShapeLibrary

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val SEED_PART_BITS = 16

private const val SEED_PART_MASK = 0xffffL

private const val SOURCE_SIZE = 1024

internal val defaultAgslBitmapLoader: suspend (InkblotShapeLibrary, Int) -> Bitmap = { shapeLibrary, index ->
    withContext(Dispatchers.Default) {
        shapeLibrary.bitmap(index)
    }
}

@Composable
internal fun rememberAgslInputs(
    runtimeShader: RuntimeShader,
    currentBitmap: Bitmap,
    nextBitmap: Bitmap,
    currentIndex: Int,
    nextIndex: Int,
): AgslBoundInputs {
    // Keyed only on the bitmap; the index appears only in error messages.
    val currentInputShader = remember(currentBitmap) {
        currentBitmap.createInputShader(currentIndex)
    }
    val nextInputShader = remember(nextBitmap) {
        nextBitmap.createInputShader(nextIndex)
    }

    // Inputs are rebound only when the shader or either input shader changes, not on every
    // recomposition.
    return remember(runtimeShader, currentInputShader, nextInputShader) {
        try {
            runtimeShader.setInputBuffer("shapeA", currentInputShader)
            runtimeShader.setInputBuffer("shapeB", nextInputShader)
        } catch (e: IllegalArgumentException) {
            throw IllegalStateException(
                "Failed to bind inkblot AGSL SDF input buffers for shapes $currentIndex -> $nextIndex",
                e,
            )
        }

        AgslBoundInputs(
            currentInputShader,
            nextInputShader,
        )
    }
}

fun createAgslInkblotRenderer(): InkblotRenderer = AgslInkblotRenderer()

@Composable
internal fun loadAgslBitmap(
    shapeLibrary: InkblotShapeLibrary,
    index: Int,
    loadBitmap: suspend (InkblotShapeLibrary, Int) -> Bitmap,
): AgslBitmapLoadState {
    return produceState<AgslBitmapLoadState>(
        initialValue = AgslBitmapLoadState.Loading,
        shapeLibrary,
        index,
    ) {
        value = try {
            AgslBitmapLoadState.Ready(shapeLibrary, index, loadBitmap(shapeLibrary, index))
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so that a key change or leaving composition stops the load
            // instead of being recorded as Failed.
            throw cause
        } catch (cause: Throwable) {
            AgslBitmapLoadState.Failed(
                shapeLibrary,
                index,
                IllegalStateException("Unable to prepare AGSL bitmap at index $index", cause),
            )
        }
    }.value
}

internal fun AgslBitmapLoadState.bitmapFor(
    shapeLibrary: InkblotShapeLibrary,
    index: Int,
): Bitmap? {
    if (this !is AgslBitmapLoadState.Ready) return null
    // produceState keeps the previous value after its keys change, so a stale Ready for an older
    // library or index must be rejected here. The library is matched by reference identity.
    if (this.shapeLibrary !== shapeLibrary || this.index != index) return null
    return bitmap
}

internal fun AgslBitmapLoadState.failureFor(
    shapeLibrary: InkblotShapeLibrary,
    index: Int,
): IllegalStateException? {
    if (this !is AgslBitmapLoadState.Failed) return null
    // This uses the same stale-value filter as bitmapFor, so an old failure is not reported for a
    // new shape.
    if (this.shapeLibrary !== shapeLibrary || this.index != index) return null
    return error
}

private fun Bitmap.createInputShader(index: Int): BitmapShader {
    return try {
        check(width == SOURCE_SIZE && height == SOURCE_SIZE) {
            "AGSL shape at index $index must be ${SOURCE_SIZE}x${SOURCE_SIZE}, but was ${width}x${height}"
        }

        // CLAMP repeats edge texels for samples outside the bitmap, and linear filtering blends
        // neighbouring texels.
        BitmapShader(this, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
            setFilterMode(BitmapShader.FILTER_MODE_LINEAR)
        }
    } catch (e: RuntimeException) {
        throw IllegalStateException(
            "Failed to create inkblot AGSL input shader for shape $index",
            e,
        )
    }
}
