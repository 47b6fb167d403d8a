package com.dalvano.app.core.billing

/** A product offer loaded from the store, with the price as the store formats it. */
data class StoreProduct(
    val productId: String,
    val formattedPrice: String,
)
