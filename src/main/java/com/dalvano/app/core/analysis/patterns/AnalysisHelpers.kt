package com.dalvano.app.core.analysis.patterns

import java.time.Duration

/** Marks values built through NumberFeature's public constructor. */
internal object FeatureImmutableMarker

private const val SECONDS_PER_WEEK = 604_800.0
private const val PREPARATION_CHECK_INTERVAL = 64

internal fun Duration.toWeeksFraction(): Double = (seconds + nano / 1_000_000_000.0) / SECONDS_PER_WEEK

/** Null passes; a present value must be finite and not negative. */
fun requireFiniteNonNegative(label: String, value: Double?) {
    if (value != null) require(value.isFinite() && value >= 0.0) { "$label must be finite and not negative" }
}

val NO_CANCELLATION_CHECK: () -> Unit = {}

/** Calls [checkCancelled] at index 0 and every 64 items after it. */
fun checkPreparationProgress(index: Int, checkCancelled: () -> Unit) {
    if (index % PREPARATION_CHECK_INTERVAL == 0) checkCancelled()
}
