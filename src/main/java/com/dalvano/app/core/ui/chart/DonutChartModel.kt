package com.dalvano.app.core.ui.chart

data class DonutChartSegment(val key: String, val value: Double) {
    constructor(key: String, count: Int) : this(key, count.toDouble())
}

/** Each segment's sweep is its share of [totalValue], the plain sum of the values. */
data class DonutChartModel(val segments: List<DonutChartSegment>) {
    val totalValue: Double get() = segments.sumOf { it.value }
}
