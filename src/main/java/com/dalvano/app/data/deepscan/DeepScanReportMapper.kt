package com.dalvano.app.data.deepscan

import com.dalvano.app.core.analysis.deepscan.AnalysisReport
import com.dalvano.app.core.analysis.deepscan.AnalysisReportSummary
import com.dalvano.app.core.analysis.deepscan.DeepScanClassificationSet
import com.dalvano.app.core.analysis.deepscan.DeepScanFailure
import com.dalvano.app.core.analysis.deepscan.DeepScanReportContent
import com.dalvano.app.core.analysis.deepscan.DeepScanReportInput
import com.dalvano.app.core.analysis.deepscan.MINIMUM_DEEP_SCAN_ENTRIES
import com.dalvano.app.core.analysis.deepscan.ReportStatus
import com.dalvano.app.core.analysis.deepscan.requireCanonicalUuid
import com.dalvano.app.core.billing.AnalysisReportType
import com.dalvano.app.data.local.entity.AnalysisReportEntity

import java.time.Instant

class DeepScanReportMapper(
    private val codec: DeepScanReportCodec = DeepScanReportCodec()
) {
    /**
     * Rejects bad input before any row is built: require throws IllegalArgumentException when the
     * entry count is too low, and both ids must pass requireCanonicalUuid.
     */
    fun queuedEntity(
        input: DeepScanReportInput,
        entitlementId: String,
        reportId: String,
        createdAt: Instant
    ): AnalysisReportEntity {
        // The bound is inclusive, so a count equal to MINIMUM_DEEP_SCAN_ENTRIES passes and a count
        // one below it fails.
        require(input.inputEntryCount >= MINIMUM_DEEP_SCAN_ENTRIES) { "A Deep Scan requires at least 15 entries" }
        reportId.requireCanonicalUuid()
        entitlementId.requireCanonicalUuid()
        return AnalysisReportEntity(
            reportId = reportId,
            reportTypeKey = AnalysisReportType.DEEP_SCAN.storageKey,
            statusKey = ReportStatus.QUEUED.storageKey,
            entitlementId = entitlementId,
            createdAtEpochMs = createdAt.toEpochMilli(),
            startedAtEpochMs = null,
            completedAtEpochMs = null,
            analysisStartEpochMs = input.analysisStart.toEpochMilli(),
            analysisEndEpochMs = input.analysisEnd.toEpochMilli(),
            inputEntryCount = input.inputEntryCount,
            inputFingerprint = input.inputFingerprint,
            analysisVersion = input.analysisVersion,
            discoveryVersion = input.discoveryVersion,
            geminiModel = null,
            summary = null,
            contentSchemaVersion = "deep_scan_report_v1",
            structuredContentJson = null,
            providerClassificationJson = null,
            failureKey = null,
            attemptCount = 0,
            updatedAtEpochMs = createdAt.toEpochMilli()
        ).also { toDomain(it) }
    }

    /**
     * Decodes the whole row, JSON columns included, so stored content that is invalid makes the
     * summary fail as well.
     */
    fun toSummary(entity: AnalysisReportEntity): AnalysisReportSummary = toDomain(entity).toSummary()

    fun toDomain(entity: AnalysisReportEntity): AnalysisReport {
        // A null column stays null, as in a queued row, but a non-null value that the codec cannot
        // decode makes requireNotNull throw IllegalArgumentException.
        val content = entity.structuredContentJson?.let { json ->
            requireNotNull(codec.decodeOrNull(json)) { "Stored report content is invalid" }
        }
        // Uses the same rule as the content column: a missing classification is allowed and an
        // undecodable one throws.
        val classification = entity.providerClassificationJson?.let { json ->
            requireNotNull(codec.decodeClassificationOrNull(json)) { "Stored report classification is invalid" }
        }
        // Only the started and completed timestamps and the failure key may be null. The other
        // epoch values always become Instant values, and each key must match exactly one enum
        // constant.
        return AnalysisReport(
            reportId = entity.reportId,
            reportType = entity.reportTypeKey.enumForKey<AnalysisReportType> { it.storageKey },
            status = entity.statusKey.enumForKey<ReportStatus> { it.storageKey },
            entitlementId = entity.entitlementId,
            createdAt = Instant.ofEpochMilli(entity.createdAtEpochMs),
            startedAt = entity.startedAtEpochMs?.let(Instant::ofEpochMilli),
            completedAt = entity.completedAtEpochMs?.let(Instant::ofEpochMilli),
            analysisStart = Instant.ofEpochMilli(entity.analysisStartEpochMs),
            analysisEnd = Instant.ofEpochMilli(entity.analysisEndEpochMs),
            inputEntryCount = entity.inputEntryCount,
            inputFingerprint = entity.inputFingerprint,
            analysisVersion = entity.analysisVersion,
            discoveryVersion = entity.discoveryVersion,
            modelIdentifier = entity.geminiModel,
            summary = entity.summary,
            contentSchemaVersion = entity.contentSchemaVersion,
            structuredContent = content,
            providerClassification = classification,
            failure = entity.failureKey?.enumForKey<DeepScanFailure> { it.storageKey },
            attemptCount = entity.attemptCount,
            updatedAt = Instant.ofEpochMilli(entity.updatedAtEpochMs)
        )
    }

    // A key matching no entry, or more than one, is rejected.
    private inline fun <reified T : Enum<T>> String.enumForKey(storageKey: (T) -> String): T {
        // The function must be inline so that the reified T can reach enumValues. Each call scans
        // every constant of T.
        return enumValues<T>().singleOrNull { storageKey(it) == this }
            ?: throw IllegalArgumentException("Unknown Deep Scan storage key")
    }
}
