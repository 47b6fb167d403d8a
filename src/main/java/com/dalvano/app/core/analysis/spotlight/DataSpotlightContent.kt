package com.dalvano.app.core.analysis.spotlight

/** focus is empty unless kind is EXACT_SHARED_WORD. */
data class DataSpotlightContent(val kind: DataSpotlightKind, val focus: String)
