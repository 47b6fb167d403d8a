@file:JvmName("FirebaseGeminiStructuredClientKt")

package com.dalvano.app.data.semantic

import com.dalvano.app.core.analysis.semantic.SemanticAnalysisProvider

fun guardedSemanticProvider(
    cloudAnalysisAvailable: Boolean,
    configuredProvider: () -> SemanticAnalysisProvider,
    unavailableProvider: () -> SemanticAnalysisProvider
): SemanticAnalysisProvider {
    // Any Exception thrown while building the provider falls back to the unavailable one. Errors
    // still propagate.
    if (!cloudAnalysisAvailable) return unavailableProvider()
    return try {
        configuredProvider()
    } catch (_: Exception) {
        unavailableProvider()
    }
}
