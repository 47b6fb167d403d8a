package com.dalvano.app.core.billing

import kotlinx.coroutines.flow.Flow

interface EntitlementRepository {
    fun observeSummary(productId: String): Flow<EntitlementSummary>

    /** Stores the purchase and, once PURCHASED, grants its scans; repeating it grants nothing more. */
    suspend fun recordPurchase(purchase: StorePurchase, product: AnalysisProduct)

    /** Tokens of granted purchases that the store has not yet consumed. */
    suspend fun purchasesNeedingConsumption(): List<String>

    suspend fun markConsumed(purchaseToken: String)

    suspend fun markConsumptionFailed(purchaseToken: String)
}
