package com.dalvano.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/** A row of data_spotlights; the schema itself is checked by SyncPointDatabase_Impl. */
@Entity(tableName = "data_spotlights", primaryKeys = ["singleton_id"])
data class DataSpotlightEntity(
    @ColumnInfo(name = "singleton_id") val singletonId: Int,
    @ColumnInfo(name = "source_entry_id") val sourceEntryId: String,
    @ColumnInfo(name = "status_key") val statusKey: String,
    @ColumnInfo(name = "input_fingerprint") val inputFingerprint: String,
    @ColumnInfo(name = "statement") val statement: String?,
    @ColumnInfo(name = "model") val model: String?,
    @ColumnInfo(name = "prompt_version") val promptVersion: String?,
    @ColumnInfo(name = "schema_version") val schemaVersion: String?,
    @ColumnInfo(name = "generated_at_epoch_ms") val generatedAtEpochMs: Long?,
    @ColumnInfo(name = "failure_key") val failureKey: String?,
    @ColumnInfo(name = "attempt_count") val attemptCount: Int,
    @ColumnInfo(name = "last_attempt_at_epoch_ms") val lastAttemptAtEpochMs: Long
)
