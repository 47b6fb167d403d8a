package com.dalvano.app.core.analysis.commonoccurrence

/** One component of the common-occurrence analysis: a value in [0, 1] (null = unavailable) and its confidence. */
data class ComponentScore(
    val value: Double?,
    val confidence: Double,
) {
    init {
        value?.let { requireNormalized("Component value", it) }
        requireNormalized("Component confidence", confidence)
    }

    companion object {
        val unavailable = ComponentScore(null, 0.0)
    }
}

enum class ActivityOpportunity { CONTINUOUS, FREQUENT, REPEATED_ENVIRONMENT }

/** The source of one entry of the history that source exposure compares against. */
data class ObservedSource(
    val entryId: String,
    val source: SourceContext,
)

fun requireNormalized(label: String, value: Double) {
    require(value.isFinite() && value in 0.0..1.0) { "$label must be finite and within 0 through 1" }
}
