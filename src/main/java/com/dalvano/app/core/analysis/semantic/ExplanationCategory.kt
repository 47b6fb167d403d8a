package com.dalvano.app.core.analysis.semantic

/** Ordinary explanations the model weighs for a coincidence. */
enum class ExplanationCategory {
    CHANCE, FREQUENT_EXPOSURE, SHARED_CONTEXT, COMMON_LANGUAGE, ATTENTION_BIAS, MEMORY_BIAS, ROUTINE
}
