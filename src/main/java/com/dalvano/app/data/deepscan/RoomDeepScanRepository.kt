/*
 * Keeps Deep Scan report rows and the entitlement units that pay for them in step. Each write runs
 * in database.withTransaction, so the report change and the billing change commit or roll back
 * together. queue moves one unit from remaining to reserved, complete consumes it, cancel returns
 * it, and the other transitions leave it reserved. complete, cancel, failRetryable, requeue and
 * saveClassification all go through transition, which checks the report's current status first.
 * Reads map rows through readable.
 */
package com.dalvano.app.data.deepscan

import androidx.room.withTransaction

import com.dalvano.app.core.analysis.deepscan.AnalysisReport
import com.dalvano.app.core.analysis.deepscan.AnalysisReportSummary
import com.dalvano.app.core.analysis.deepscan.DeepScanClassificationSet
import com.dalvano.app.core.analysis.deepscan.DeepScanFailure
import com.dalvano.app.core.analysis.deepscan.DeepScanReportContent
import com.dalvano.app.core.analysis.deepscan.DeepScanReportInput
import com.dalvano.app.core.analysis.deepscan.DeepScanRepository
import com.dalvano.app.core.analysis.deepscan.ReportStatus
import com.dalvano.app.core.billing.AnalysisProductCatalog
import com.dalvano.app.core.billing.AnalysisReportType
import com.dalvano.app.data.billing.RoomEntitlementRepository
import com.dalvano.app.data.local.SyncPointDatabase
import com.dalvano.app.data.local.entity.AnalysisReportEntity

import java.time.Clock
import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Report rows over analysis_reports. Reserving, consuming and giving back an entitlement unit runs
 * in the same transaction as the report's own transition.
 */
class RoomDeepScanRepository(
    private val database: SyncPointDatabase,
    private val clock: Clock,
    private val mapper: DeepScanReportMapper = DeepScanReportMapper(),
    private val codec: DeepScanReportCodec = DeepScanReportCodec(),
) : DeepScanRepository {
    private val reports = database.analysisReportDao()
    private val billing = database.billingDao()

    override fun observeReports(): Flow<List<AnalysisReportSummary>> =
        reports.observeAll().map { rows -> rows.map { readable(it).toSummary() } }

    override fun observeReport(reportId: String): Flow<AnalysisReport?> =
        reports.observe(reportId).map { row -> row?.let(::readable) }

    /**
     * Because observeReports lists newest first, this picks the most recently created report whose
     * status is not terminal, or null when there is none.
     */
    override fun observeNonterminalReport(): Flow<AnalysisReportSummary?> =
        observeReports().map { rows -> rows.firstOrNull { !it.status.isTerminal } }

    /**
     * Returns null and writes nothing when no Deep Scan entitlement with AVAILABLE status has a
     * unit left. Otherwise an entitlement with remaining 3 and reserved 0 becomes remaining 2 and
     * reserved 1. The new row stores that entitlement's id, which transition later uses to release
     * the unit.
     */
    override suspend fun queue(input: DeepScanReportInput): AnalysisReport? = database.withTransaction {
        val now = clock.millis()
        val unit = billing.findAvailableEntitlement(
            AnalysisProductCatalog.deepScan.productId,
            RoomEntitlementRepository.AVAILABLE,
        ) ?: return@withTransaction null
        billing.updateEntitlement(
            unit.copy(quantityRemaining = unit.quantityRemaining - 1, quantityReserved = unit.quantityReserved + 1, updatedAtEpochMs = now),
        )
        val row = mapper.queuedEntity(input, unit.entitlementId, UUID.randomUUID().toString(), clock.instant())
        reports.insert(row)
        mapper.toDomain(row)
    }

    override suspend fun markRunning(reportId: String): AnalysisReport? = database.withTransaction {
        // Unlike transition, a missing row or a row in any status but QUEUED yields null instead
        // of throwing.
        val row = reports.get(reportId)?.takeIf { it.statusKey == ReportStatus.QUEUED.storageKey } ?: return@withTransaction null
        val now = clock.millis()
        // Clears any failure key left by an earlier retryable failure and counts the attempt, so a
        // row that starts at 0 and is requeued once reaches 2 on its second run.
        val running = row.copy(
            statusKey = ReportStatus.RUNNING.storageKey,
            startedAtEpochMs = now,
            failureKey = null,
            attemptCount = row.attemptCount + 1,
            updatedAtEpochMs = now,
        )
        reports.update(running)
        mapper.toDomain(running)
    }

    override suspend fun saveClassification(reportId: String, classification: DeepScanClassificationSet) {
        transition(reportId, ReportStatus.RUNNING) {
            it.copy(providerClassificationJson = codec.encodeClassification(classification))
        }
    }

    override suspend fun complete(reportId: String, content: DeepScanReportContent, modelIdentifier: String?) {
        // unitDelta 0 consumes the unit: reserved drops by one and remaining stays, so remaining 2
        // and reserved 1 become remaining 2 and reserved 0.
        transition(reportId, ReportStatus.RUNNING, unitDelta = 0) {
            it.copy(
                statusKey = ReportStatus.COMPLETE.storageKey,
                completedAtEpochMs = clock.millis(),
                geminiModel = modelIdentifier,
                summary = content.summary,
                structuredContentJson = codec.encode(content),
            )
        }
    }

    override suspend fun failRetryable(reportId: String, failure: DeepScanFailure) {
        // The unit stays reserved, so requeue can run the report again without taking another
        // unit, and cancel can still return it.
        transition(reportId, ReportStatus.RUNNING) {
            it.copy(statusKey = ReportStatus.FAILED_RETRYABLE.storageKey, failureKey = failure.storageKey)
        }
    }

    override suspend fun requeue(reportId: String) {
        transition(reportId, ReportStatus.FAILED_RETRYABLE) {
            it.copy(statusKey = ReportStatus.QUEUED.storageKey, failureKey = null)
        }
    }

    override suspend fun cancel(reportId: String) {
        // Allowed only before a run or after a retryable failure, and any other status throws.
        // unitDelta 1 returns the unit, so remaining 2 and reserved 1 become remaining 3 and
        // reserved 0.
        transition(reportId, ReportStatus.QUEUED, ReportStatus.FAILED_RETRYABLE, unitDelta = 1) {
            it.copy(statusKey = ReportStatus.CANCELLED.storageKey)
        }
    }

    /**
     * Entitlements are not touched, so each interrupted report keeps its unit reserved for requeue
     * or cancel. This bypasses transition, so no status check or throw applies.
     */
    override suspend fun interruptRunning() = database.withTransaction {
        reports.findByStatus(ReportStatus.RUNNING.storageKey).forEach { row ->
            reports.update(
                row.copy(
                    statusKey = ReportStatus.FAILED_RETRYABLE.storageKey,
                    failureKey = DeepScanFailure.INTERRUPTED.storageKey,
                    updatedAtEpochMs = clock.millis(),
                ),
            )
        }
    }

    override suspend fun queuedReportIds(): List<String> =
        reports.findByStatus(ReportStatus.QUEUED.storageKey).map { it.reportId }

    /**
     * Applies change to a report in one of the from states; throws otherwise. A non-null
     * unitDelta also releases the reserved unit, adding unitDelta back to what remains.
     */
    private suspend fun transition(
        reportId: String,
        vararg from: ReportStatus,
        unitDelta: Int? = null,
        change: (AnalysisReportEntity) -> AnalysisReportEntity,
    ) = database.withTransaction {
        // Both checks throw IllegalStateException inside the transaction, so neither the
        // entitlement nor the report is written.
        val row = checkNotNull(reports.get(reportId)) { "No such report" }
        check(from.any { it.storageKey == row.statusKey }) { "Report is not in a state that allows this" }
        val now = clock.millis()
        // Reserved always drops by exactly one; unitDelta only decides how much goes back to
        // remaining.
        if (unitDelta != null) {
            val unit = checkNotNull(billing.getEntitlement(row.entitlementId)) { "Report entitlement missing" }
            billing.updateEntitlement(
                unit.copy(
                    quantityRemaining = unit.quantityRemaining + unitDelta,
                    quantityReserved = unit.quantityReserved - 1,
                    updatedAtEpochMs = now,
                ),
            )
        }
        // updatedAtEpochMs is set after change runs, so the change lambdas need not set it and
        // cannot override it.
        reports.update(change(row).copy(updatedAtEpochMs = now))
    }

    // A row that does not decode reads as a failed report without content, so one bad row never
    // breaks the lists that show every report.
    private fun readable(row: AnalysisReportEntity): AnalysisReport = runCatching { mapper.toDomain(row) }.getOrElse {
        // The substitute exists only in memory, and the stored row is left unchanged. If this
        // second mapping also throws, the exception is not caught here.
        mapper.toDomain(
            row.copy(
                reportTypeKey = AnalysisReportType.DEEP_SCAN.storageKey,
                statusKey = ReportStatus.FAILED_RETRYABLE.storageKey,
                structuredContentJson = null,
                providerClassificationJson = null,
                failureKey = DeepScanFailure.STORAGE.storageKey,
            ),
        )
    }
}
