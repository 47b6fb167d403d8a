package com.dalvano.app.core.analysis.deepscan

/** Why a report stopped short of COMPLETE; storageKey is the stored failure_key. */
enum class DeepScanFailure(val storageKey: String) {
    NETWORK("network"),
    TIMEOUT("timeout"),
    QUOTA("quota"),
    INVALID_RESPONSE("invalid_response"),
    INPUT_CHANGED("input_changed"),
    INTERRUPTED("interrupted"),
    SERVICE_UNAVAILABLE("service_unavailable"),
    SERVICE_FAILURE("service_failure"),
    STORAGE("storage")
}
