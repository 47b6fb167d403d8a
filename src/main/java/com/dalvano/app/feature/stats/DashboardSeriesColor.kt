/*
 * Colors dashboard series by position alone, ignoring the key: with a five-color palette, index 7
 * wraps to color 2.
 */
package com.dalvano.app.feature.stats

import androidx.compose.ui.graphics.Color
import com.dalvano.app.core.designsystem.theme.SyncPointColors

internal object DashboardSeriesColor : (String, Int) -> Color {
    override fun invoke(key: String, index: Int): Color =
        SyncPointColors.chartSeries[index % SyncPointColors.chartSeries.size]
}
