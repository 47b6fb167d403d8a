/*
 * Holds one stored Deep Scan report: its status, timestamps, the input it was queued for, and its
 * result or failure. It also holds an extension that checks for a canonical UUID string. The init
 * block makes construction fail for a COMPLETE report without structured content. toSummary copies
 * the list fields into AnalysisReportSummary and renames reportId to id.
 */
package com.dalvano.app.core.analysis.deepscan

import com.dalvano.app.core.billing.AnalysisReportType

import java.time.Instant
import java.util.UUID

data class AnalysisReport(
    val reportId: String,
    val reportType: AnalysisReportType,
    val status: ReportStatus,
    val entitlementId: String,
    val createdAt: Instant,
    val startedAt: Instant?,
    val completedAt: Instant?,
    val analysisStart: Instant,
    val analysisEnd: Instant,
    val inputEntryCount: Int,
    val inputFingerprint: String,
    val analysisVersion: String,
    val discoveryVersion: String,
    val modelIdentifier: String?,
    val summary: String?,
    val contentSchemaVersion: String,
    val structuredContent: DeepScanReportContent?,
    val providerClassification: DeepScanClassificationSet?,
    val failure: DeepScanFailure?,
    val attemptCount: Int,
    val updatedAt: Instant,
) {
    init {
        require(status != ReportStatus.COMPLETE || structuredContent != null) { "A complete report needs content" }
    }

    fun toSummary(): AnalysisReportSummary = AnalysisReportSummary(
        id = reportId,
        reportType = reportType,
        status = status,
        createdAt = createdAt,
        completedAt = completedAt,
        summary = summary,
        attemptCount = attemptCount,
    )
}

/** Throws IllegalArgumentException unless this is a lower-case 8-4-4-4-12 UUID. */
fun String.requireCanonicalUuid(): String {
    // UUID.fromString also accepts forms such as upper-case hex. Turning the parsed value back
    // into text and comparing it with the input rejects those. A parse error gives null, which
    // also fails the require.
    val parsed = runCatching { UUID.fromString(this).toString() }.getOrNull()
    require(parsed == this) { "Not a canonical UUID" }
    return this
}
