package com.example.inkblotengine.engine.internal.render

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.example.inkblotengine.engine.InkblotRenderConfig
import com.example.inkblotengine.engine.internal.InkblotRenderState
import com.example.inkblotengine.engine.internal.render.agsl.createAgslInkblotRenderer
import com.example.inkblotengine.engine.internal.render.canvas.CanvasInkblotRenderer
import com.example.inkblotengine.engine.internal.shape.InkblotShapeLibrary

/**
 * Internal render strategy for a captured [InkblotShapeLibrary].
 *
 * A renderer is created once with [rememberInkblotRenderer] and then reused for every frame.
 */
internal interface InkblotRenderer {
    /**
     * Reports which path was chosen, for diagnostics.
     */
    val backend: InkblotBackend

    @Composable
    fun Render(
        state: InkblotRenderState,
        shapeLibrary: InkblotShapeLibrary,
        modifier: Modifier,
        config: InkblotRenderConfig,
    )
}

/**
 * Captures the backend once for the lifetime of the composition.
 *
 * AGSL is used on Android 13+; older API levels fall back to Canvas.
 */
@Composable
internal fun rememberInkblotRenderer(): InkblotRenderer = remember {
    // remember has no keys, so the SDK check runs once and the backend never switches during the
    // composition.
    when {
        // AGSL RuntimeShader requires API 33 (TIRAMISU).
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> createAgslInkblotRenderer()
        else -> CanvasInkblotRenderer()
    }
}
