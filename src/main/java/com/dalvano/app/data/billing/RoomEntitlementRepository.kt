/*
 * Keeps a local record of store purchases and of the scan credits granted for them, in two Room
 * tables reached through one DAO. recordPurchase writes the purchase row and, once the purchase
 * counts as granted, inserts its credit row inside the same transaction.
 * purchasesNeedingConsumption lists granted tokens still marked unconsumed, and markConsumed or
 * markConsumptionFailed let the caller report each consumption attempt back onto that row.
 * observeSummary merges both tables into live counts for one product.
 */
package com.dalvano.app.data.billing

import androidx.room.withTransaction

import com.dalvano.app.core.billing.AnalysisProduct
import com.dalvano.app.core.billing.EntitlementRepository
import com.dalvano.app.core.billing.EntitlementSummary
import com.dalvano.app.core.billing.StorePurchase
import com.dalvano.app.core.billing.StorePurchaseState
import com.dalvano.app.data.local.SyncPointDatabase
import com.dalvano.app.data.local.entity.AnalysisEntitlementEntity
import com.dalvano.app.data.local.entity.BillingPurchaseEntity

import java.time.Clock
import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * The local ledger over billing_purchases and analysis_entitlements. A PURCHASED purchase is
 * granted in the same transaction that stores it, before it is consumed at the store.
 */
class RoomEntitlementRepository(
    private val database: SyncPointDatabase,
    private val clock: Clock,
) : EntitlementRepository {
    /**
     * Taken once at construction and shared by every method, so all reads and writes go through
     * the same DAO that the transactions wrap.
     */
    private val dao = database.billingDao()

    /**
     * Re-emits whenever either table's flow emits. availableCount sums quantityRemaining only over
     * grants whose status is AVAILABLE, while reservedCount sums quantityReserved over every grant
     * whatever its status. For example, grants (available, 3 remaining, 1 reserved) and (another
     * status, 2 remaining, 0 reserved) give availableCount 3 and reservedCount 1.
     * finalizingPurchaseCount counts purchases that are granted but not yet marked consumed.
     */
    override fun observeSummary(productId: String): Flow<EntitlementSummary> =
        combine(dao.observeEntitlements(productId), dao.observePurchases(productId)) { grants, purchases ->
            EntitlementSummary(
                availableCount = grants.filter { it.availabilityStatusKey == AVAILABLE }.sumOf { it.quantityRemaining },
                reservedCount = grants.sumOf { it.quantityReserved },
                pendingPurchaseCount = purchases.count { it.purchaseStateKey == PENDING },
                finalizingPurchaseCount = purchases.count { it.grantStatusKey == GRANTED && it.consumptionStatusKey != CONSUMED },
            )
        }

    override suspend fun recordPurchase(purchase: StorePurchase, product: AnalysisProduct) {
        // UNSPECIFIED returns before the transaction, so such a purchase writes no row at all.
        val state = when (purchase.state) {
            StorePurchaseState.PURCHASED -> PURCHASED
            StorePurchaseState.PENDING -> PENDING
            StorePurchaseState.UNSPECIFIED -> return
        }
        // Reading the stored row and writing the new one in one transaction keeps a concurrent
        // report of the same token from interleaving, and ties the credit insert to the purchase
        // write.
        database.withTransaction {
            val now = clock.millis()
            val stored = dao.getPurchase(purchase.purchaseToken)
            // A grant never reverts. A stored GRANTED row stays granted even when the store now
            // reports PENDING. With no stored row, only a PURCHASED state grants: PENDING gives
            // false, PURCHASED gives true.
            val granted = stored?.grantStatusKey == GRANTED || state == PURCHASED
            // The consumption fields and createdAtEpochMs are carried over from the stored row, so
            // a repeated report does not reset the attempt count or the consumed flag. Once
            // granted, the state is pinned to PURCHASED.
            dao.upsertPurchase(
                BillingPurchaseEntity(
                    purchaseToken = purchase.purchaseToken,
                    productId = product.productId,
                    purchaseTimeEpochMs = purchase.purchaseTimeEpochMs,
                    orderId = purchase.orderId,
                    purchaseStateKey = if (stored?.grantStatusKey == GRANTED) PURCHASED else state,
                    grantStatusKey = if (granted) GRANTED else NOT_GRANTED,
                    consumptionStatusKey = stored?.consumptionStatusKey ?: NOT_CONSUMED,
                    consumptionAttemptCount = stored?.consumptionAttemptCount ?: 0,
                    lastConsumptionAttemptEpochMs = stored?.lastConsumptionAttemptEpochMs,
                    createdAtEpochMs = stored?.createdAtEpochMs ?: now,
                    updatedAtEpochMs = now,
                ),
            )
            if (granted) {
                // The unique purchase_token index makes a second grant of one purchase a no-op.
                val quantity = product.scansPerUnit * purchase.quantity
                // The quantity is scansPerUnit times the purchased quantity; 5 scans per unit and
                // a quantity of 2 grant 10, all of them remaining and none reserved. A fresh UUID
                // is drawn on each call, even when the insert turns out to be a no-op.
                dao.insertEntitlementIfAbsent(
                    AnalysisEntitlementEntity(
                        entitlementId = UUID.randomUUID().toString(),
                        productId = product.productId,
                        grantTypeKey = GRANT_PURCHASE,
                        purchaseToken = purchase.purchaseToken,
                        availabilityStatusKey = AVAILABLE,
                        quantityGranted = quantity,
                        quantityRemaining = quantity,
                        quantityReserved = 0,
                        createdAtEpochMs = now,
                        updatedAtEpochMs = now,
                    ),
                )
            }
        }
    }

    /**
     * Failed attempts only raise the attempt count and leave the status NOT_CONSUMED, so those
     * tokens keep appearing here until markConsumed runs.
     */
    override suspend fun purchasesNeedingConsumption(): List<String> =
        dao.findPurchases(GRANTED, NOT_CONSUMED).map { it.purchaseToken }

    /**
     * Leaves consumptionAttemptCount and lastConsumptionAttemptEpochMs as they were.
     */
    override suspend fun markConsumed(purchaseToken: String) {
        updatePurchase(purchaseToken) { it.copy(consumptionStatusKey = CONSUMED) }
    }

    override suspend fun markConsumptionFailed(purchaseToken: String) {
        updatePurchase(purchaseToken) {
            it.copy(consumptionAttemptCount = it.consumptionAttemptCount + 1, lastConsumptionAttemptEpochMs = clock.millis())
        }
    }

    /**
     * A read-modify-write inside one transaction. An unknown token is ignored without error.
     * updatedAtEpochMs is overwritten after change runs, so callers need not set it.
     */
    private suspend fun updatePurchase(purchaseToken: String, change: (BillingPurchaseEntity) -> BillingPurchaseEntity) {
        database.withTransaction {
            val stored = dao.getPurchase(purchaseToken) ?: return@withTransaction
            dao.upsertPurchase(change(stored).copy(updatedAtEpochMs = clock.millis()))
        }
    }

    /**
     * These strings are written into the stored rows and matched by the queries, so changing one
     * would stop matching rows already on disk.
     */
    companion object {
        const val AVAILABLE = "available"
        const val GRANT_PURCHASE = "purchase"
        const val PURCHASED = "purchased"
        const val PENDING = "pending"
        const val GRANTED = "granted"
        const val NOT_GRANTED = "not_granted"
        const val CONSUMED = "consumed"
        const val NOT_CONSUMED = "not_consumed"
    }
}
