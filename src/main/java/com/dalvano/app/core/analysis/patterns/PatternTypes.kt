package com.dalvano.app.core.analysis.patterns

/** Ascending: each capability includes the analyses of the ones before it. */
enum class AnalysisCapability { TotalsOnly, Descriptive, Preliminary, Relationships, Robust }

/** Ascending strength of evidence. */
enum class EvidenceStage { Observed, Emerging, Supported, Strong, HighlyConsistent }

/** Declaration order is the order of the sections on screen. */
enum class PatternSection {
    EventRelationships,
    RecurringThemes,
    TimePatterns,
    Trends,
    Numbers,
    Significance,
    ActivityAndSequences,
}

/** storageKey is persisted (pattern_type_key) and feeds pattern ids: never change one. */
enum class PatternKind(val storageKey: String) {
    Relationship("relationship"),
    AttentionEffect("attention_effect"),
    Burst("burst"),
    Trend("trend"),
    Anomaly("anomaly"),
    Sequence("sequence"),
    Frequency("frequency"),
    Significance("significance"),
    Timing("timing"),
    Number("number"),
}

enum class SequenceWindow { Next, Within24Hours, Within7Days }

/** Marks statistical internals whose shape may still change. */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalJournalAnalysisApi
