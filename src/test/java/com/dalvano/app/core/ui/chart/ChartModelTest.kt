/*
 * Checks that BarChartModel reports the largest bar count as maximumValue and that DonutChartModel
 * reports the sum of its segment values as totalValue, with both being 0.0 for an empty list.
 */
package com.dalvano.app.core.ui.chart

import org.junit.Assert.assertEquals
import org.junit.Test

class ChartModelTest {
    @Test
    fun barsScaleAgainstTheLargestCountAndTheDonutAgainstTheSum() {
        assertEquals(7.0, BarChartModel(listOf(BarChartItem("a", 3), BarChartItem("b", 7), BarChartItem("c", 0))).maximumValue, 0.0)
        assertEquals(0.0, BarChartModel(emptyList()).maximumValue, 0.0)
        assertEquals(4.0, DonutChartModel(listOf(DonutChartSegment("a", 1), DonutChartSegment("b", 3), DonutChartSegment("c", 0))).totalValue, 0.0)
        assertEquals(0.0, DonutChartModel(emptyList()).totalValue, 0.0)
    }
}
