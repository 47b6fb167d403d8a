package com.dalvano.app.core.analysis.spotlight

/** One source entry's texts and typed fields; themes come from its complete semantic analysis. */
data class DataSpotlightRequest(
    val sourceEntryId: String,
    val triggerEvent: String,
    val matchingEvent: String,
    val source: String?,
    val location: String?,
    val people: List<String>,
    val tags: List<String>,
    val timeGap: String?,
    val themes: List<String>,
)
