/*
 * Holds the bitmap shaders for the current shape and the next shape of a transition.
 */
package com.example.inkblotengine.engine.internal.render.agsl

import android.graphics.BitmapShader

internal data class AgslBoundInputs(
    val current: BitmapShader,
    val next: BitmapShader,
)
