/*
 * Records which paid components actually started, so shutdown closes only those. Both flags
 * default to false.
 */
package com.dalvano.app

data class PaidAnalysisStartState(
    val purchaseProcessorStarted: Boolean = false,
    val deepScanCoordinatorStarted: Boolean = false
)
