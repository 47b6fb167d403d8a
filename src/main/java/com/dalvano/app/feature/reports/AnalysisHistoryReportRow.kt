/*
 * Holds one past analysis report as a display row: its id, type, status, creation and optional
 * completion times, optional summary and attempt count.
 */
package com.dalvano.app.feature.reports

import com.dalvano.app.core.analysis.deepscan.ReportStatus
import com.dalvano.app.core.billing.AnalysisReportType

import java.time.Instant

data class AnalysisHistoryReportRow(
    val id: String,
    val reportType: AnalysisReportType,
    val status: ReportStatus,
    val createdAt: Instant,
    val completedAt: Instant?,
    val summary: String?,
    val attemptCount: Int,
)
