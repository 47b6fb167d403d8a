package com.dalvano.app.core.analysis.semantic

/** Why a cloud analysis ended without a result; storageKey is the stored failure_key. */
enum class SemanticFailure(val storageKey: String) {
    SERVICE_UNAVAILABLE("service_unavailable"),
    TIMEOUT("timeout"),
    QUOTA("quota"),
    INVALID_RESPONSE("invalid_response"),
    SERVICE_FAILURE("service_failure");

    companion object {
        fun fromStorageKey(key: String?): SemanticFailure? = entries.firstOrNull { it.storageKey == key }
    }
}
