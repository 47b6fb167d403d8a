package com.dalvano.app.core.ui.chart

/** Vertical bars fall back to Horizontal when their labels don't fit or the font is large. */
enum class BarChartLayout { Vertical, Horizontal }

data class BarChartItem(val key: String, val value: Double) {
    constructor(key: String, count: Int) : this(key, count.toDouble())
}

/** Items in caller order; bars are scaled against the largest value. */
data class BarChartModel(val items: List<BarChartItem>) {
    val maximumValue: Double get() = items.maxOfOrNull { it.value } ?: 0.0
}
