package com.dalvano.app.core.model

/** Ratings a user can give; 0 means unrated. */
val RATED_SIGNIFICANCE_RANGE: IntRange = 1..5

@JvmName("isRatedSignificanceValue")
fun isRatedSignificance(value: Int): Boolean = value in RATED_SIGNIFICANCE_RANGE

fun Int.isRatedSignificance(): Boolean = isRatedSignificance(this)
