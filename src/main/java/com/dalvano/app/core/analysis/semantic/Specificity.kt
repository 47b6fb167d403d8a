package com.dalvano.app.core.analysis.semantic

/** How specific an event's wording is (model vocabulary). */
enum class Specificity {
    GENERIC, MODERATE, SPECIFIC, HIGHLY_SPECIFIC
}
