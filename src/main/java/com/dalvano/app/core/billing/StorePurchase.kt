package com.dalvano.app.core.billing

enum class StorePurchaseState {
    PURCHASED,
    PENDING,
    UNSPECIFIED
}

/** A purchase as the store reports it, free of the store library's types. */
data class StorePurchase(
    val purchaseToken: String,
    val productIds: List<String>,
    val quantity: Int,
    val purchaseTimeEpochMs: Long,
    val orderId: String?,
    val state: StorePurchaseState,
)
