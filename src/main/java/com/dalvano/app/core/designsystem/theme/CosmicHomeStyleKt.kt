@file:JvmName("CosmicHomeStyleKt")

package com.dalvano.app.core.designsystem.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.staticCompositionLocalOf

val LocalCosmicHome = staticCompositionLocalOf { false }
/**
 * A State, not a Float, so value changes recompose only its readers; defaults to 0.
 */
val LocalCosmicSeconds: ProvidableCompositionLocal<State<Float>> = staticCompositionLocalOf { mutableFloatStateOf(0f) }
