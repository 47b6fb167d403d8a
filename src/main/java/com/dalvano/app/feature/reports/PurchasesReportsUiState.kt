/*
 * Declares the state, callbacks and status values of the Purchases & reports screen. Content
 * carries the available and reserved deep scan counts, the purchase progress flags, the catalog
 * availability with its price, and the reconciliation status.
 */
package com.dalvano.app.feature.reports

/** State of the Purchases & reports screen; formattedPrice is non-null when AVAILABLE. */
sealed interface PurchasesReportsUiState {
    data object Loading : PurchasesReportsUiState
    data object Error : PurchasesReportsUiState

    data class Content(
        val availableDeepScans: Int,
        val reservedDeepScans: Int,
        val isPurchasePending: Boolean,
        val isFinalizingPurchase: Boolean,
        val catalogAvailability: ReportCatalogAvailability,
        val formattedPrice: String?,
        val reconciliationStatus: PurchaseReconciliationStatus,
    ) : PurchasesReportsUiState
}

data class PurchasesReportsActions(
    val onBack: () -> Unit,
    val onReconcile: () -> Unit,
    val onHistory: () -> Unit,
)

enum class ReportCatalogAvailability {
    AVAILABLE,
    PRODUCT_UNAVAILABLE,
    BILLING_UNAVAILABLE,
}

enum class PurchaseReconciliationStatus {
    IDLE,
    RECONCILING,
    REQUESTED,
    FAILED,
}
