/*
 * Pairs a trigger and a matching category key, rejecting either if not normalized, and derives
 * their canonical checkpoint key from both.
 */
package com.dalvano.app.core.analysis.patterns

data class NormalizedRelationshipIdentity(
    val triggerCategoryKey: String,
    val matchingCategoryKey: String,
) {
    val canonicalCheckpointKey: String = canonicalRelationshipCheckpointKey(
        triggerCategoryKey = triggerCategoryKey,
        matchingCategoryKey = matchingCategoryKey,
    )

    init {
        requireNormalizedRelationshipKey("Trigger category", triggerCategoryKey)
        requireNormalizedRelationshipKey("Matching category", matchingCategoryKey)
    }
}
