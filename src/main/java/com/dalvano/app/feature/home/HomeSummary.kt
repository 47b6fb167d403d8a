/*
 * Holds total and this-month entry counts and a nullable top tag.
 */
package com.dalvano.app.feature.home

data class HomeSummary(
    val totalEntries: Int,
    val thisMonthEntries: Int,
    val topTag: HomeTopTag?,
)
