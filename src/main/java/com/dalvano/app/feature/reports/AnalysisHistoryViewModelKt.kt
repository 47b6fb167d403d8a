@file:JvmName("AnalysisHistoryViewModelKt")

package com.dalvano.app.feature.reports

import com.dalvano.app.core.analysis.deepscan.AnalysisReportSummary

/**
 * Maps field for field, so a null completedAt or summary stays null in the row.
 */
internal fun AnalysisReportSummary.toHistoryRow(): AnalysisHistoryReportRow =
    AnalysisHistoryReportRow(
        id = id,
        reportType = reportType,
        status = status,
        createdAt = createdAt,
        completedAt = completedAt,
        summary = summary,
        attemptCount = attemptCount,
    )
