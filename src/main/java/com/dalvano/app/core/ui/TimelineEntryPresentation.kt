/*
 * Holds the text labels for one timeline entry, with an optional date.
 */
package com.dalvano.app.core.ui

data class TimelineEntryPresentation(
    val dateLabel: String?,
    val timeLabel: String,
)
