/*
 * Starts and stops application components so that an Exception cannot crash startup.
 * initializeCloudAnalysis and startApplicationComponent turn a thrown Exception into false, and
 * startApplicationComponent reports it to onFailure first. startPaidAnalysisComponents calls
 * startApplicationComponent twice to build a PaidAnalysisStartState, which
 * closeApplicationComponents reads at shutdown. Only Exception is caught, so Errors still
 * propagate.
 */
@file:JvmName("SyncPointApplicationKt")

package com.dalvano.app

fun initializeCloudAnalysis(
    initializer: () -> Unit
): Boolean {
    return try {
        initializer()
        true
    } catch (_: Exception) {
        false
    }
}

fun startApplicationComponent(
    onFailure: (Exception) -> Unit = {},
    starter: () -> Unit
): Boolean {
    return try {
        starter()
        true
    } catch (failure: Exception) {
        onFailure(failure)
        false
    }
}

fun startPaidAnalysisComponents(
    startPurchaseProcessor: () -> Unit,
    startDeepScanCoordinator: () -> Unit,
    onPurchaseFailure: (Exception) -> Unit = {},
    onDeepScanFailure: (Exception) -> Unit = {},
    enabled: Boolean = true
): PaidAnalysisStartState {
    if (!enabled) return PaidAnalysisStartState()
    // The two starts are independent. For example, if the purchase processor throws and deep scan
    // succeeds, the result is (false, true).
    return PaidAnalysisStartState(
        purchaseProcessorStarted = startApplicationComponent(onPurchaseFailure, startPurchaseProcessor),
        deepScanCoordinatorStarted = startApplicationComponent(onDeepScanFailure, startDeepScanCoordinator)
    )
}

fun closeApplicationComponents(
    paidState: PaidAnalysisStartState,
    closePurchaseProcessor: () -> Unit,
    closeDeepScanCoordinator: () -> Unit,
    closeCommonOccurrenceCoordinator: () -> Unit,
    closeSemanticCoordinator: () -> Unit,
    cancelMaintenance: () -> Unit
) {
    try {
        // Paid components are only closed if they were started.
        if (paidState.purchaseProcessorStarted) {
            closePurchaseProcessor()
        }
        if (paidState.deepScanCoordinatorStarted) {
            closeDeepScanCoordinator()
        }
        // These closes always run. If one throws, the later closes are skipped, but the finally
        // block still runs.
        closeCommonOccurrenceCoordinator()
        closeSemanticCoordinator()
    } finally {
        // Maintenance is cancelled even if closing a component fails.
        cancelMaintenance()
    }
}
