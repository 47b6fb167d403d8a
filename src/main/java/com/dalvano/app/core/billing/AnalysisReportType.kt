package com.dalvano.app.core.billing

/** The paid report kinds; storageKey is the stored report_type_key. */
enum class AnalysisReportType(val storageKey: String) {
    DEEP_SCAN("deep_scan")
}
