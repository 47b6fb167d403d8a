/*
 * Bundles six named Compose colors into one immutable value, so any subset can be overridden with
 * named arguments or copy.
 */
package com.example.inkblotengine.engine

import androidx.compose.ui.graphics.Color

data class InkblotPalette(
    val interior: Color = Color(0xFF080016),
    val deepPurple: Color = Color(0xFF25005F),
    val violet: Color = Color(0xFF7A19FF),
    val hotViolet: Color = Color(0xFFB42CFF),
    val electricBlue: Color = Color(0xFF007BFF),
    val cyanHighlight: Color = Color(0xFF16C8FF)
) {
    companion object {
        val Default = InkblotPalette()
    }
}
