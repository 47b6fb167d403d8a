/*
 * Carries one entry's trigger and matching text for a semantic check, and rejects any blank field
 * when it is built.
 */
package com.dalvano.app.core.analysis.commonoccurrence

data class SemanticRequest(
    val entryId: String,
    val triggerText: String,
    val matchingText: String
) {
    init {
        require(entryId.isNotBlank()) { "Semantic request entry ID must not be blank" }
        require(triggerText.isNotBlank()) { "Semantic request trigger must not be blank" }
        require(matchingText.isNotBlank()) { "Semantic request match must not be blank" }
    }

    /**
     * Counts only the two texts, not the space that entryText adds between them.
     */
    val inputLength: Int
        get() = triggerText.length + matchingText.length

    val entryText: String
        get() = listOf(triggerText, matchingText).joinToString(" ")
}
