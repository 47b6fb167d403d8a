/*
 * Colors a chart series by matching its key against each synchronicity type's storage key; a match
 * gets that type's color, otherwise the series index wraps around the shared chart palette.
 */
package com.dalvano.app.feature.stats

import androidx.compose.ui.graphics.Color
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.model.SynchronicityType
import com.dalvano.app.core.ui.chartColorFor

internal object SynchronicityColor : (String, Int) -> Color {
    override fun invoke(key: String, index: Int): Color {
        // The first type whose storageKey equals the key wins.
        val type = SynchronicityType.entries.firstOrNull { it.storageKey == key }
        // Unknown keys fall back to the rotating chart series palette.
        return type?.let { chartColorFor(it) }
            ?: SyncPointColors.chartSeries[index % SyncPointColors.chartSeries.size]
    }
}
