/*
 * DeepScanCandidateEngine emits six of these kinds, and its ranking breaks ties in declaration
 * order.
 */
package com.dalvano.app.core.analysis.deepscan

enum class DeepScanFindingKind {
    CROSS_THEME,
    ATTENTION_EFFECT,
    SPECIFIC_REPETITION,
    TEMPORAL_CLUSTER,
    SOURCE_THEME,
    PERSON_THEME,
    LOCATION_THEME,
    REPEATED_CONTEXT_ROUTINE,
    RECURRING_SEQUENCE
}
