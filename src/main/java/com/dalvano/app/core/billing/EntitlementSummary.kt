package com.dalvano.app.core.billing

/**
 * Local balance of one product. finalizingPurchaseCount counts purchases that are granted but not
 * yet consumed at the store.
 */
data class EntitlementSummary(
    val availableCount: Int,
    val reservedCount: Int,
    val pendingPurchaseCount: Int,
    val finalizingPurchaseCount: Int,
)
