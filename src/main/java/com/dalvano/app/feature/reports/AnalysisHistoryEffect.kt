package com.dalvano.app.feature.reports

/** One-shot events for the screen. */
sealed interface AnalysisHistoryEffect {
    /**
     * Holds only the report id, and is consumed once rather than kept in state.
     */
    data class OpenReport(val reportId: String) : AnalysisHistoryEffect
}
