/*
 * Defines a one-off report screen effect: opening an entry by its id.
 */
package com.dalvano.app.feature.reports

sealed interface DeepScanReportEffect {
    data class OpenEntry(val entryId: String) : DeepScanReportEffect
}
