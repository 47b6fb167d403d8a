/*
 * Sealed deep-scan effects: launch a purchase by product ID, open a report by ID, or open the
 * analysis lab.
 */
package com.dalvano.app.feature.home

internal sealed interface HomeDeepScanEffect {
    data class LaunchPurchase(
        val productId: String,
    ) : HomeDeepScanEffect

    data class OpenReport(
        val reportId: String,
    ) : HomeDeepScanEffect

    data object OpenAnalysisLab : HomeDeepScanEffect
}
