/*
 * Represents loading SDF bytes for a canvas: still loading, loaded bytes, or a failure, with the
 * last two tagged by shape library and index.
 */
package com.example.inkblotengine.engine.internal.render.canvas

import com.example.inkblotengine.engine.internal.shape.InkblotShapeLibrary

internal sealed interface CanvasSdfLoadState {
    data object Loading : CanvasSdfLoadState

    /**
     * Generated equality compares the ByteArray by reference, not by content.
     */
    data class Ready(
        val shapeLibrary: InkblotShapeLibrary,
        val index: Int,
        val sdf: ByteArray,
    ) : CanvasSdfLoadState

    data class Failed(
        val shapeLibrary: InkblotShapeLibrary,
        val index: Int,
        val error: IllegalStateException,
    ) : CanvasSdfLoadState
}
