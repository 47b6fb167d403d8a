package com.dalvano.app.core.designsystem.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Spacing scale of [SyncPointDimensions]; sm is the 8dp gap the layouts compute with. */
data class SyncPointSpacing(
    val xs: Dp = 4.dp,
    val sm: Dp = 8.dp,
    val md: Dp = 12.dp,
    val lg: Dp = 16.dp,
    val xl: Dp = 24.dp,
    val xxl: Dp = 32.dp,
    val xxxl: Dp = 48.dp,
)

/** Corner radii; the component shapes are built from them. */
data class SyncPointRadii(
    val sm: Dp = 8.dp,
    val input: Dp = 12.dp,
    val card: Dp = 16.dp,
    val button: Dp = 16.dp,
    val heroCard: Dp = 24.dp,
    val bottomBar: Dp = 28.dp,
)

data class SyncPointElevation(
    val card: Dp = 2.dp,
    val primaryAction: Dp = 6.dp,
    val floating: Dp = 8.dp,
)
