package com.dalvano.app.core.analysis.deepscan

import kotlinx.coroutines.flow.Flow

/**
 * Reports and their status transitions. Each transition that touches the entitlement ledger runs in
 * one transaction with it: queue reserves a unit, complete consumes it, cancel gives it back.
 */
interface DeepScanRepository {
    /** Newest first. */
    fun observeReports(): Flow<List<AnalysisReportSummary>>

    fun observeReport(reportId: String): Flow<AnalysisReport?>

    /** The newest QUEUED, RUNNING or FAILED_RETRYABLE report, or null. */
    fun observeNonterminalReport(): Flow<AnalysisReportSummary?>

    /** Reserves one Deep Scan unit and stores a QUEUED report; null when no unit is available. */
    suspend fun queue(input: DeepScanReportInput): AnalysisReport?

    /** QUEUED → RUNNING; null when the report is not QUEUED. */
    suspend fun markRunning(reportId: String): AnalysisReport?

    suspend fun saveClassification(reportId: String, classification: DeepScanClassificationSet)

    /** RUNNING → COMPLETE, consuming the reserved unit. */
    suspend fun complete(reportId: String, content: DeepScanReportContent, modelIdentifier: String?)

    /** RUNNING → FAILED_RETRYABLE; the unit stays reserved for a retry. */
    suspend fun failRetryable(reportId: String, failure: DeepScanFailure)

    /** FAILED_RETRYABLE → QUEUED; throws from any other state. */
    suspend fun requeue(reportId: String)

    /** QUEUED or FAILED_RETRYABLE → CANCELLED, giving the unit back; throws from any other state. */
    suspend fun cancel(reportId: String)

    /** RUNNING reports left by a stopped process become FAILED_RETRYABLE / INTERRUPTED. */
    suspend fun interruptRunning()

    suspend fun queuedReportIds(): List<String>
}
