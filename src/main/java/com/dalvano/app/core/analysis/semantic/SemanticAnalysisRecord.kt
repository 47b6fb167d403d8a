package com.dalvano.app.core.analysis.semantic

import java.time.Instant

/** One entry's row of semantic_analyses. */
data class SemanticAnalysisRecord(
    val entryId: String,
    val status: SemanticAnalysisStatus,
    val inputFingerprint: String,
    val content: SemanticAnalysisContent?,
    val provenance: SemanticProvenance?,
    val metric: SemanticMetric?,
    val failure: SemanticFailure?,
    val attemptCount: Int,
    val lastAttemptAt: Instant,
)

data class SemanticProvenance(
    val model: String,
    val analyzedAt: Instant,
    val analysisVersion: String,
    val promptVersion: String,
    val schemaVersion: String,
)

/** Computed on the device from the model's reading and the word-frequency list. */
data class SemanticMetric(
    val matchStrength: Int,
    val expectedness: Expectedness,
    val exposureOpportunity: ExposureOpportunity,
    val commonnessClass: LanguageCommonnessClass?,
    val metricEngineVersion: String,
    val commonnessEngineVersion: String?,
    val calculatedAt: Instant,
)
