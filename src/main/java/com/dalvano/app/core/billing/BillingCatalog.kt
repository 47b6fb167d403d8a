package com.dalvano.app.core.billing

/**
 * What the store offers now. advertisedProductIds names the products the app offers even while no
 * offer for them is loaded.
 */
data class BillingCatalog(
    val connectionState: BillingConnectionState,
    val products: List<StoreProduct>,
    val advertisedProductIds: Set<String>,
)
