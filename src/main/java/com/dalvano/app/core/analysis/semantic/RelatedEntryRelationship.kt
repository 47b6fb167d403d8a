package com.dalvano.app.core.analysis.semantic

enum class RelatedEntryRelationship {
    SAME_THEME, SIMILAR_EVENT, SAME_CONTEXT, CONTINUATION, CONTRAST
}
