package com.dalvano.app.core.analysis.deepscan

import java.time.Instant

/** What a report was queued for; the fingerprint tells whether the entries changed since. */
data class DeepScanReportInput(
    val inputEntryCount: Int,
    val analysisStart: Instant,
    val analysisEnd: Instant,
    val inputFingerprint: String,
    val analysisVersion: String,
    val discoveryVersion: String,
)

const val MINIMUM_DEEP_SCAN_ENTRIES = 15
