package com.dalvano.app.core.analysis.semantic

/** Whether the match may have been read into the event afterwards (model vocabulary). */
enum class RetrospectiveMatch {
    NONE, POSSIBLE, LIKELY
}
