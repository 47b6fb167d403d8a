/*
 * List-row view of an AnalysisReport, built by toSummary; it leaves out inputs, content and
 * failure details.
 */
package com.dalvano.app.core.analysis.deepscan

import com.dalvano.app.core.billing.AnalysisReportType

import java.time.Instant

data class AnalysisReportSummary(
    val id: String,
    val reportType: AnalysisReportType,
    val status: ReportStatus,
    val createdAt: Instant,
    val completedAt: Instant?,
    val summary: String?,
    val attemptCount: Int,
)
