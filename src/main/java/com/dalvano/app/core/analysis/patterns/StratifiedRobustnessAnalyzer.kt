package com.dalvano.app.core.analysis.patterns

internal sealed interface RobustnessAnalysisResult {
    data class Evaluated(
        val rawLift: Double?,
        val adjustedLift: Double?,
        val robustness: Double?,
        val testedConfounders: Int,
        val dominantConfounder: String?,
    ) : RobustnessAnalysisResult

    /** The relationship has no defined lift, so there is nothing to adjust. */
    data object NotEvaluated : RobustnessAnalysisResult
}

internal class PreparedRobustness(
    val entries: List<AnalysisEntry>,
    val strata: Map<String, List<String>>,
)

/**
 * Checks whether a relationship's lift survives stratification by possible confounders: weekend,
 * time of day, source, month and membership in the strongest burst. Per confounder the adjusted
 * lift is Σ observed / Σ expected over its strata (expected = trigger × matching / stratum size);
 * the lowest adjusted lift is kept, its confounder is the dominant one, robustness = adjusted / raw
 * (capped at 1).
 */
internal class StratifiedRobustnessAnalyzer(private val policy: PatternsAnalysisPolicy) {
    fun prepare(
        entries: List<AnalysisEntry>,
        burstSupportEntryIds: Set<String>?,
        checkCancelled: () -> Unit,
    ): PreparedRobustness {
        checkCancelled()
        val confounders = buildMap<String, (AnalysisEntry) -> String> {
            put("weekend") { it.isWeekend.toString() }
            put("time_of_day") { it.timeOfDayBucket.storageKey }
            put("source") { it.sourceEntry.source.storageKey }
            put("month") { it.localDate.withDayOfMonth(1).toString() }
            if (burstSupportEntryIds != null) put("burst") { (it.entryId in burstSupportEntryIds).toString() }
        }
        val strata = confounders.mapValues { (_, labelOf) ->
            checkCancelled()
            entries.map(labelOf)
        }.filterValues { it.distinct().size > 1 }
        return PreparedRobustness(entries, strata)
    }

    fun analyze(prepared: PreparedRobustness, identity: NormalizedRelationshipIdentity): RobustnessAnalysisResult {
        val entries = prepared.entries
        val hasTrigger = entries.map { it.triggerCategory.normalizedKey == identity.triggerCategoryKey }
        val hasMatching = entries.map { it.matchingCategory.normalizedKey == identity.matchingCategoryKey }
        val rawLift = adjustedLift(hasTrigger, hasMatching, List(entries.size) { "" })
            ?: return RobustnessAnalysisResult.NotEvaluated
        var adjusted = rawLift
        var dominant: String? = null
        prepared.strata.toSortedMap().forEach { (name, labels) ->
            val lift = adjustedLift(hasTrigger, hasMatching, labels) ?: return@forEach
            if (lift < adjusted) {
                adjusted = lift
                dominant = name
            }
        }
        return RobustnessAnalysisResult.Evaluated(
            rawLift = rawLift,
            adjustedLift = adjusted,
            robustness = (adjusted / rawLift).coerceIn(0.0, 1.0),
            testedConfounders = prepared.strata.size,
            dominantConfounder = dominant,
        )
    }

    private fun adjustedLift(hasTrigger: List<Boolean>, hasMatching: List<Boolean>, labels: List<String>): Double? {
        var observed = 0
        var expected = 0.0
        labels.indices.groupBy { labels[it] }.values.forEach { indices ->
            val triggers = indices.count { hasTrigger[it] }
            val matchings = indices.count { hasMatching[it] }
            observed += indices.count { hasTrigger[it] && hasMatching[it] }
            expected += triggers.toDouble() * matchings / indices.size
        }
        return if (expected > 0.0) observed / expected else null
    }
}
