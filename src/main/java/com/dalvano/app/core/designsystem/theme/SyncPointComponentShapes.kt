/*
 * Groups the corner shapes each component uses, and pill and circle default to CircleShape, so
 * callers must supply only the six corner-based shapes.
 */
package com.dalvano.app.core.designsystem.theme

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.ui.graphics.Shape

data class SyncPointComponentShapes(
    val input: CornerBasedShape,
    val card: CornerBasedShape,
    val heroCard: CornerBasedShape,
    val secondaryButton: CornerBasedShape,
    val primaryButton: CornerBasedShape,
    val bottomBar: CornerBasedShape,
    val pill: Shape = CircleShape,
    val circle: Shape = CircleShape,
)
