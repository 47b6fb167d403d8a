package com.dalvano.app.core.designsystem.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Tokens de estilo de la portada cósmica. */
object CosmicHomeStyle {
    val Text = Color(0xFFEEE5FF)
    val SecondaryText = Color(0xFFD0CAE6)
    val Violet = Color(0xFFA87BFF)
    val Magenta = Color(0xFFD850ED)
    val Blue = Color(0xFF3C8FFF)
    /**
     * Also the middle stop of BorderBrush, so its 0.56 alpha carries into that gradient.
     */
    val Border = Color(0xFFBCB3ED).copy(alpha = 0.56f)
    val Glass = Brush.linearGradient(listOf(Color(0xFF10172D), Color(0xFF040711)))
    val BorderBrush = Brush.linearGradient(
        listOf(Magenta.copy(alpha = 0.7f), Border, Blue.copy(alpha = 0.75f)),
    )
    val ArtworkScrim = Color.Black.copy(alpha = 0.16f)
    /**
     * 0xD9 alpha is about 85% opacity; the RGB matches the end stop of Glass.
     */
    val NavigationFill = Color(0xD9040711)
    /**
     * Starts at 0x99 alpha, about 60%, on that same RGB and fades to transparent from left to
     * right.
     */
    val HeroScrim = Brush.horizontalGradient(listOf(Color(0x99040711), Color.Transparent))
    val Hero = TextStyle(
        fontFamily = FontFamily.Serif,
        fontSize = 32.sp,
        lineHeight = 35.sp,
    )
    val Brand = TextStyle(
        fontFamily = FontFamily.Serif,
        fontSize = 25.sp,
        lineHeight = 30.sp,
    )
    val Section = TextStyle(
        fontFamily = FontFamily.Serif,
        fontSize = 22.sp,
        lineHeight = 28.sp,
    )
    val Action = TextStyle(
        fontFamily = FontFamily.Serif,
        fontSize = 14.sp,
        lineHeight = 18.sp,
    )
    val Eyebrow = SyncPointTextStyles.caption.copy(letterSpacing = 1.5.sp)
    val HeroHeight = 196.dp
    val ActionMinimumWidth = 104.dp
    val ActionHeight = 112.dp
    val PanelBreakpoint = 600.dp
    val DiscCanvas = 88.dp
    val PoolSize = 60.dp
}
