/*
 * Holds the display data for one stats figure: its formatted value, label, icon, optional
 * supporting text and accent.
 */
package com.dalvano.app.feature.stats

import androidx.compose.ui.graphics.vector.ImageVector
import com.dalvano.app.core.designsystem.theme.SyncPointAccent

internal data class StatsMetric(
    val value: String,
    val label: String,
    val icon: ImageVector,
    val supporting: String?,
    val accent: SyncPointAccent,
)
