/*
 * Returns the label stored for a key, throwing if the map lacks it.
 */
package com.dalvano.app.feature.stats

private class BarChartLabelLookup(private val map: Map<String, String>) : (String) -> String {
    override fun invoke(key: String): String = map.getValue(key)
}
