package com.dalvano.app.core.analysis.deepscan

/** A report's state; storageKey is the stored status_key. COMPLETE and CANCELLED are terminal. */
enum class ReportStatus(val storageKey: String) {
    QUEUED("queued"),
    RUNNING("running"),
    FAILED_RETRYABLE("failed_retryable"),
    COMPLETE("complete"),
    CANCELLED("cancelled");

    val isTerminal: Boolean
        get() = this == COMPLETE || this == CANCELLED
}
