/*
 * Keeps the cosmic home screen's fixed colors, gradients, serif text styles and dimensions in one
 * singleton, built once on first access, plus two static composition locals: a Boolean defaulting
 * to false and a Float State defaulting to zero.
 */
package com.dalvano.app.core.designsystem.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Tokens de estilo de la portada cósmica. */
object CosmicHomeStyle {
    val text = Color(0xFFEEE5FF)
    val secondaryText = Color(0xFFD0CAE6)
    val violet = Color(0xFFA87BFF)
    val magenta = Color(0xFFD850ED)
    val blue = Color(0xFF3C8FFF)
    /**
     * Also the middle stop of borderBrush, so its 0.56 alpha carries into that gradient.
     */
    val border = Color(0xFFBCB3ED).copy(alpha = 0.56f)
    val glass = Brush.linearGradient(listOf(Color(0xFF10172D), Color(0xFF040711)))
    /**
     * Only the outer stops get new alpha (0.7 and 0.75); the middle stop keeps border's 0.56, so
     * the edge is faintest midway.
     */
    val borderBrush = Brush.linearGradient(
        listOf(magenta.copy(alpha = 0.7f), border, blue.copy(alpha = 0.75f)),
    )
    val artworkScrim = Color.Black.copy(alpha = 0.16f)
    /**
     * 0xD9 alpha is about 85% opacity; the RGB matches the end stop of glass.
     */
    val navigationFill = Color(0xD9040711)
    /**
     * Starts at 0x99 alpha, about 60% opacity, and fades to transparent across the width.
     */
    val heroScrim = Brush.horizontalGradient(listOf(Color(0x99040711), Color.Transparent))
    val hero = TextStyle(
        fontFamily = FontFamily.Serif,
        fontSize = 32.sp,
        lineHeight = 35.sp,
    )
    val brand = TextStyle(
        fontFamily = FontFamily.Serif,
        fontSize = 25.sp,
        lineHeight = 30.sp,
    )
    val section = TextStyle(
        fontFamily = FontFamily.Serif,
        fontSize = 22.sp,
        lineHeight = 28.sp,
    )
    val action = TextStyle(
        fontFamily = FontFamily.Serif,
        fontSize = 14.sp,
        lineHeight = 18.sp,
    )
    /**
     * Copies caption and changes only letter spacing, so other edits to caption carry over.
     */
    val eyebrow = SyncPointTextStyles.caption.copy(letterSpacing = 1.5.sp)
    val heroHeight = 196.dp
    val actionMinimumWidth = 104.dp
    val actionHeight = 112.dp
    val panelBreakpoint = 600.dp
    val discCanvas = 88.dp
    val poolSize = 60.dp
}

val LocalCosmicHome = staticCompositionLocalOf { false }
/**
 * Provides a State, not a Float, so readers observe ticking values without the static local itself
 * changing and recomposing everything below it.
 */
val LocalCosmicSeconds: ProvidableCompositionLocal<State<Float>> = staticCompositionLocalOf { mutableFloatStateOf(0f) }
