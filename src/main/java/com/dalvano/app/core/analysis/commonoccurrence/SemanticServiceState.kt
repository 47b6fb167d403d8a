/*
 * Models whether the semantic service can be used: it is either Unavailable or Ready.
 */
package com.dalvano.app.core.analysis.commonoccurrence

sealed interface SemanticServiceState {
    data object Unavailable : SemanticServiceState
    data object Ready : SemanticServiceState
}
