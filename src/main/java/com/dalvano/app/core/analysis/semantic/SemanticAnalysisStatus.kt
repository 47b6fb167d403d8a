package com.dalvano.app.core.analysis.semantic

/**
 * PENDING while the provider runs; COMPLETE or FAILED with its result; UNAVAILABLE when consent or
 * the service was missing; STALE once the entry changed after its last analysis.
 */
enum class SemanticAnalysisStatus(val storageKey: String) {
    PENDING("pending"),
    COMPLETE("complete"),
    FAILED("failed"),
    UNAVAILABLE("unavailable"),
    STALE("stale");

    companion object {
        fun fromStorageKey(key: String): SemanticAnalysisStatus = entries.first { it.storageKey == key }
    }
}
