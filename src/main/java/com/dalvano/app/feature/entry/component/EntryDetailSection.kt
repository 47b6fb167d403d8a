package com.dalvano.app.feature.entry.component

/** The optional parts of an entry, in the order the disclosure lists them. */
enum class EntryDetailSection {
    Description,
    TimeGap,
    Witnesses,
    Tags,
    Significance,
    WhereAndWhen,
}

/** The sections that hold a value, out of all sections. */
data class EntryDetailsSummary(val sections: Set<EntryDetailSection>) {
    val completedCount: Int get() = sections.size
    val totalCount: Int get() = EntryDetailSection.entries.size
}

data class EntryDetailSummaryRow(
    val section: EntryDetailSection,
    val label: String,
    val summary: String,
)
