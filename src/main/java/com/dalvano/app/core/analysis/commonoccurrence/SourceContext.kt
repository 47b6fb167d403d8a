/*
 * Pairs a synchronicity source with an optional custom source name, which may be null but never
 * blank.
 */
package com.dalvano.app.core.analysis.commonoccurrence

import com.dalvano.app.core.model.SynchronicitySource

data class SourceContext(
    val source: SynchronicitySource,
    val customSource: String? = null
) {
    init {
        require(customSource == null || customSource.isNotBlank()) {
            "Custom source must not be blank"
        }
    }
}
