package com.dalvano.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/** A row of semantic_analyses; the schema itself is checked by SyncPointDatabase_Impl. */
@Entity(tableName = "semantic_analyses", primaryKeys = ["entry_id"])
data class SemanticAnalysisEntity(
    @ColumnInfo(name = "entry_id") val entryId: String,
    @ColumnInfo(name = "status_key") val statusKey: String,
    @ColumnInfo(name = "input_fingerprint") val inputFingerprint: String,
    @ColumnInfo(name = "content_json") val contentJson: String?,
    @ColumnInfo(name = "analysis_version") val analysisVersion: String?,
    @ColumnInfo(name = "prompt_version") val promptVersion: String?,
    @ColumnInfo(name = "schema_version") val schemaVersion: String?,
    @ColumnInfo(name = "model") val model: String?,
    @ColumnInfo(name = "analyzed_at_epoch_ms") val analyzedAtEpochMs: Long?,
    @ColumnInfo(name = "match_strength") val matchStrength: Int?,
    @ColumnInfo(name = "expectedness_key") val expectednessKey: String?,
    @ColumnInfo(name = "exposure_opportunity_key") val exposureOpportunityKey: String?,
    @ColumnInfo(name = "commonness_class_key") val commonnessClassKey: String?,
    @ColumnInfo(name = "metric_engine_version") val metricEngineVersion: String?,
    @ColumnInfo(name = "commonness_engine_version") val commonnessEngineVersion: String?,
    @ColumnInfo(name = "metric_calculated_at_epoch_ms") val metricCalculatedAtEpochMs: Long?,
    @ColumnInfo(name = "failure_key") val failureKey: String?,
    @ColumnInfo(name = "attempt_count") val attemptCount: Int,
    @ColumnInfo(name = "last_attempt_at_epoch_ms") val lastAttemptAtEpochMs: Long
)
