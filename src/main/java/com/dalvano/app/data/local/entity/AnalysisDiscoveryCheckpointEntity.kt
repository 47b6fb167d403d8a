package com.dalvano.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/** A row of analysis_discovery_checkpoints; the schema itself is checked by SyncPointDatabase_Impl. */
@Entity(tableName = "analysis_discovery_checkpoints", primaryKeys = ["pattern_id"])
data class AnalysisDiscoveryCheckpointEntity(
    @ColumnInfo(name = "pattern_id") val patternId: String,
    @ColumnInfo(name = "pattern_key") val patternKey: String,
    @ColumnInfo(name = "pattern_type_key") val patternTypeKey: String,
    @ColumnInfo(name = "discovered_at_epoch_ms") val discoveredAtEpochMs: Long,
    @ColumnInfo(name = "training_entry_count") val trainingEntryCount: Int,
    @ColumnInfo(name = "source_version") val sourceVersion: String,
    @ColumnInfo(name = "observed_count") val observedCount: Int,
    @ColumnInfo(name = "expected_count") val expectedCount: Double,
    @ColumnInfo(name = "lift") val lift: Double,
    @ColumnInfo(name = "effect_size") val effectSize: Double,
    @ColumnInfo(name = "adjusted_probability") val adjustedProbability: Double,
    @ColumnInfo(name = "robustness_score") val robustnessScore: Double?,
    @ColumnInfo(name = "recurrence_span_days") val recurrenceSpanDays: Int
)
