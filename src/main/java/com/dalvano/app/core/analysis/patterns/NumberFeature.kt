/*
 * Holds one number found in text with its literal, normalized key and kinds. The private
 * constructor and the consistent copy visibility leave the public constructor, which passes kinds
 * through ownedImmutableList, as the only way to build one.
 */
package com.dalvano.app.core.analysis.patterns

import com.dalvano.app.core.model.ownedImmutableList

@ConsistentCopyVisibility
data class NumberFeature private constructor(
	val normalizedKey: String,
	val literal: String,
	val kinds: List<NumberKind>,
	private val immutableMarker: FeatureImmutableMarker,
) {
	constructor(
		normalizedKey: String,
		literal: String,
		kinds: List<NumberKind>,
	) : this(
		normalizedKey = normalizedKey,
		literal = literal,
		kinds = ownedImmutableList(kinds),
		immutableMarker = FeatureImmutableMarker,
	)

	init {
		require(normalizedKey.isNotBlank()) { "Number key must not be blank" }
		require(literal.isNotBlank()) { "Number literal must not be blank" }
		require(kinds.isNotEmpty()) { "Number kinds must not be empty" }
		require(kinds.distinct().size == kinds.size) { "Number kinds must be unique" }
		// Kinds must follow NumberKind declaration order, e.g. [Integer, Clock] passes but [Clock,
		// Integer] fails.
		require(kinds == NumberKind.entries.filter(kinds::contains)) {
			"Number kinds must use stable enum order"
		}
	}
}
