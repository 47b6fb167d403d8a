package com.dalvano.app.core.analysis.patterns

import java.time.Instant

/** A ranked pattern. [id] is path-safe and stable for the same kind and canonical key. */
data class Pattern(
    val id: String,
    val canonicalKey: String,
    val kind: PatternKind,
    val section: PatternSection,
    val displayLabel: String,
    val metrics: PatternMetrics,
    val supportingEntryIds: List<String>,
    val stage: EvidenceStage,
    val score: Double,
    val chanceTestable: Boolean,
)

/** User-facing text for one pattern; [patternId] names a pattern of the same snapshot. */
data class Insight(
    val id: String,
    val patternId: String,
    val section: PatternSection,
    val stage: EvidenceStage,
    val title: String,
    val subject: String?,
    val summary: String,
    val supportingEntryIds: List<String>,
)

data class PatternsSnapshot(
    val generatedAt: Instant,
    val entryCount: Int,
    val sourceVersion: String,
    val policy: PatternsAnalysisPolicy,
    val patterns: List<Pattern>,
    val insights: List<Insight>,
    val auditEntryIds: List<String>,
) {
    val capability: AnalysisCapability get() = policy.capabilityFor(entryCount)

    val nextCapabilityEntryCount: Int? get() = policy.nextCapabilityEntryCount(capability)
}

class PatternsAnalysisException(cause: Throwable) : RuntimeException(cause)
