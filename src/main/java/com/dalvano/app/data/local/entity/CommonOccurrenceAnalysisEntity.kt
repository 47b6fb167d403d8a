package com.dalvano.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/** A row of common_occurrence_analyses; the schema itself is checked by SyncPointDatabase_Impl. */
@Entity(tableName = "common_occurrence_analyses", primaryKeys = ["entry_id"])
data class CommonOccurrenceAnalysisEntity(
    @ColumnInfo(name = "entry_id") val entryId: String,
    @ColumnInfo(name = "common_occurrence_score") val commonOccurrenceScore: Int?,
    @ColumnInfo(name = "word_commonness_score") val wordCommonnessScore: Double?,
    @ColumnInfo(name = "word_commonness_confidence") val wordCommonnessConfidence: Double,
    @ColumnInfo(name = "opportunity_score") val opportunityScore: Double?,
    @ColumnInfo(name = "opportunity_confidence") val opportunityConfidence: Double,
    @ColumnInfo(name = "semantic_dependence_score") val semanticDependenceScore: Double?,
    @ColumnInfo(name = "semantic_dependence_confidence") val semanticDependenceConfidence: Double,
    @ColumnInfo(name = "source_exposure_score") val sourceExposureScore: Double?,
    @ColumnInfo(name = "source_exposure_confidence") val sourceExposureConfidence: Double,
    @ColumnInfo(name = "analysis_confidence") val analysisConfidence: Double,
    @ColumnInfo(name = "classification_key") val classificationKey: String,
    @ColumnInfo(name = "information_value_key") val informationValueKey: String,
    @ColumnInfo(name = "explanation") val explanation: String,
    @ColumnInfo(name = "factor_keys") val factorKeys: String,
    @ColumnInfo(name = "analyzer_version") val analyzerVersion: Int,
    @ColumnInfo(name = "dataset_version") val datasetVersion: String,
    @ColumnInfo(name = "model_version") val modelVersion: String?,
    @ColumnInfo(name = "used_semantic_model") val usedSemanticModel: Boolean,
    @ColumnInfo(name = "fingerprint") val fingerprint: String,
    @ColumnInfo(name = "source_history_version") val sourceHistoryVersion: String,
    @ColumnInfo(name = "analyzed_at_epoch_ms") val analyzedAtEpochMs: Long
)
