/*
 * Names the failures the analysis history screen reports, for retry and cancel.
 */
package com.dalvano.app.feature.reports

enum class AnalysisHistoryMessage {
    RETRY_FAILED,
    CANCEL_FAILED,
}
