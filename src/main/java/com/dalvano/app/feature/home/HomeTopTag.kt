/*
 * Pairs a tag's normalized key with its display name and a count.
 */
package com.dalvano.app.feature.home

data class HomeTopTag(
    val normalizedKey: String,
    val displayName: String,
    val count: Int,
)
