/*
 * Draws the app gradient on a canvas that fills the box, then composes the content on top of it.
 */
package com.dalvano.app.core.designsystem.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import com.dalvano.app.core.designsystem.theme.SyncPointColors

/** Paints the app background gradient, top to bottom, full-bleed behind [content]. */
@Composable
fun SyncPointBackground(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(modifier = modifier) {
        Canvas(modifier = Modifier.matchParentSize()) {
            // The brush runs from the top edge down to the box's current height, so the gradient
            // stretches with the box.
            drawRect(SyncPointColors.appBackgroundBrush(Offset.Zero, Offset(0f, size.height)))
        }
        content()
    }
}
