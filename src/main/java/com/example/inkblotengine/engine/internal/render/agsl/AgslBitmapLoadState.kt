/*
 * Models one bitmap load as loading, loaded or failed. Ready and Failed carry the shape library
 * and index they came from, so a result can be checked against the library and index currently in
 * use.
 */
package com.example.inkblotengine.engine.internal.render.agsl

import android.graphics.Bitmap
import com.example.inkblotengine.engine.internal.shape.InkblotShapeLibrary

/**
 * Bitmap-loading state tied to the shape library that owns the bitmaps.
 */
internal sealed interface AgslBitmapLoadState {
    data object Loading : AgslBitmapLoadState

    data class Ready(
        val shapeLibrary: InkblotShapeLibrary,
        val index: Int,
        val bitmap: Bitmap,
    ) : AgslBitmapLoadState

    data class Failed(
        val shapeLibrary: InkblotShapeLibrary,
        val index: Int,
        val error: IllegalStateException,
    ) : AgslBitmapLoadState
}
