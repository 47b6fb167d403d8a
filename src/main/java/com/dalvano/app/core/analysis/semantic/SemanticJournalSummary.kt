package com.dalvano.app.core.analysis.semantic

/** Totals over the complete analyses; each list is sorted by count, largest first. */
data class SemanticJournalSummary(
    val analyzedCount: Int,
    val totalCount: Int,
    val themeCounts: List<ThemeCount>,
    val exposureSourceCounts: List<ExposureSourceCount>,
    val themeExpansions: List<ThemeExpansion>,
) {
    data class ThemeCount(val displayName: String, val count: Int)

    data class ExposureSourceCount(val source: ExposureSource, val count: Int)

    /** A theme the model named beyond the entry's own tags. */
    data class ThemeExpansion(val normalizedTheme: String, val count: Int)
}
