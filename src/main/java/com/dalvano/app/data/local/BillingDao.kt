package com.dalvano.app.data.local

import androidx.room.Dao
import com.dalvano.app.data.local.entity.AnalysisEntitlementEntity
import com.dalvano.app.data.local.entity.BillingPurchaseEntity
import kotlinx.coroutines.flow.Flow

/**
 * Purchases and the entitlements granted from them. Both are parent rows: they are changed with
 * UPDATE, never replaced.
 */
@Dao
interface BillingDao {
    fun observeEntitlements(productId: String): Flow<List<AnalysisEntitlementEntity>>

    fun observePurchases(productId: String): Flow<List<BillingPurchaseEntity>>

    /** The oldest entitlement of the product with this availability and a unit left, or null. */
    suspend fun findAvailableEntitlement(productId: String, availabilityStatusKey: String): AnalysisEntitlementEntity?

    suspend fun getEntitlement(entitlementId: String): AnalysisEntitlementEntity?

    /** Inserts unless the id or the purchase token is already stored; true when inserted. */
    suspend fun insertEntitlementIfAbsent(entitlement: AnalysisEntitlementEntity): Boolean

    suspend fun updateEntitlement(entitlement: AnalysisEntitlementEntity): Int

    suspend fun getPurchase(purchaseToken: String): BillingPurchaseEntity?

    suspend fun findPurchases(grantStatusKey: String, consumptionStatusKey: String): List<BillingPurchaseEntity>

    /** Inserts the purchase, or updates the stored row of the same token in place. */
    suspend fun upsertPurchase(purchase: BillingPurchaseEntity)
}
