/*
 * Holds an optional source, location and description. The two strings may be null but never blank,
 * and blank text throws IllegalArgumentException.
 */
package com.dalvano.app.core.analysis.commonoccurrence

data class SemanticContext(
    val source: SourceContext? = null,
    val location: String? = null,
    val description: String? = null,
) {
    init {
        if (location != null) require(location.isNotBlank()) { "Semantic location must not be blank" }
        if (description != null) require(description.isNotBlank()) { "Semantic description must not be blank" }
    }
}
