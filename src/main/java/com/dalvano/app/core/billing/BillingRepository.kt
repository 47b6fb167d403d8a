package com.dalvano.app.core.billing

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface BillingRepository {
    val catalog: StateFlow<BillingCatalog>

    /** Purchases the store reports as they change, including those finished in the store sheet. */
    val purchaseUpdates: Flow<List<StorePurchase>>

    suspend fun refreshCatalog()

    /** The store's current purchases; throws when the store cannot answer. */
    suspend fun queryPurchases(): List<StorePurchase>

    /** Consumes a granted purchase so it can be bought again; false when the store refuses. */
    suspend fun consume(purchaseToken: String): Boolean
}
