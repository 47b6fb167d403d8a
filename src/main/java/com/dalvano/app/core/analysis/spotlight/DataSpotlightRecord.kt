package com.dalvano.app.core.analysis.spotlight

import com.dalvano.app.core.analysis.semantic.SemanticFailure
import java.time.Instant

/** The single data_spotlights row; statement is set when status is COMPLETE. */
data class DataSpotlightRecord(
    val sourceEntryId: String,
    val status: DataSpotlightStatus,
    val inputFingerprint: String,
    val statement: String?,
    val model: String?,
    val promptVersion: String?,
    val schemaVersion: String?,
    val generatedAt: Instant?,
    val failure: SemanticFailure?,
    val attemptCount: Int,
    val lastAttemptAt: Instant,
)
