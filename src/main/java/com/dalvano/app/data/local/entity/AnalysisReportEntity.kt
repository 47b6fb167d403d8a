package com.dalvano.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/** A row of analysis_reports; the schema itself is checked by SyncPointDatabase_Impl. */
@Entity(tableName = "analysis_reports", primaryKeys = ["report_id"])
data class AnalysisReportEntity(
    @ColumnInfo(name = "report_id") val reportId: String,
    @ColumnInfo(name = "report_type_key") val reportTypeKey: String,
    @ColumnInfo(name = "status_key") val statusKey: String,
    @ColumnInfo(name = "entitlement_id") val entitlementId: String,
    @ColumnInfo(name = "created_at_epoch_ms") val createdAtEpochMs: Long,
    @ColumnInfo(name = "started_at_epoch_ms") val startedAtEpochMs: Long?,
    @ColumnInfo(name = "completed_at_epoch_ms") val completedAtEpochMs: Long?,
    @ColumnInfo(name = "analysis_start_epoch_ms") val analysisStartEpochMs: Long,
    @ColumnInfo(name = "analysis_end_epoch_ms") val analysisEndEpochMs: Long,
    @ColumnInfo(name = "input_entry_count") val inputEntryCount: Int,
    @ColumnInfo(name = "input_fingerprint") val inputFingerprint: String,
    @ColumnInfo(name = "analysis_version") val analysisVersion: String,
    @ColumnInfo(name = "discovery_version") val discoveryVersion: String,
    @ColumnInfo(name = "gemini_model") val geminiModel: String?,
    @ColumnInfo(name = "summary") val summary: String?,
    @ColumnInfo(name = "content_schema_version") val contentSchemaVersion: String,
    @ColumnInfo(name = "structured_content_json") val structuredContentJson: String?,
    @ColumnInfo(name = "provider_classification_json") val providerClassificationJson: String?,
    @ColumnInfo(name = "failure_key") val failureKey: String?,
    @ColumnInfo(name = "attempt_count") val attemptCount: Int,
    @ColumnInfo(name = "updated_at_epoch_ms") val updatedAtEpochMs: Long
)
