/*
 * Colors donut slices by position alone, ignoring the key, wrapping around the shared chart
 * palette.
 */
package com.dalvano.app.feature.stats

import androidx.compose.ui.graphics.Color
import com.dalvano.app.core.designsystem.theme.SyncPointColors

internal object DonutSeriesColor : (String, Int) -> Color {
    override fun invoke(key: String, index: Int): Color =
        SyncPointColors.chartSeries[index % SyncPointColors.chartSeries.size]
}
