package com.dalvano.app.data.billing

import com.dalvano.app.core.billing.AnalysisProductCatalog
import com.dalvano.app.core.billing.BillingRepository
import com.dalvano.app.core.billing.EntitlementRepository
import com.dalvano.app.core.billing.StorePurchase

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Turns store purchases into local entitlements: each purchase is recorded and granted first, then
 * consumed at the store. A consume that fails is tried again on the next foreground.
 */
class PurchaseProcessor(
    private val billingRepository: BillingRepository,
    private val entitlementRepository: EntitlementRepository,
    computationDispatcher: CoroutineDispatcher,
) {
    // Failures end the one job they happen in; the store is asked again on the next foreground.
    private val scope = CoroutineScope(SupervisorJob() + computationDispatcher + CoroutineExceptionHandler { _, _ -> })
    private val processing = Mutex()
    private val products = AnalysisProductCatalog.supported.associateBy { it.productId }
    private var updates: Job? = null

    fun start() {
        if (updates != null) return
        updates = scope.launch { billingRepository.purchaseUpdates.collect { process(it) } }
        onForeground()
    }

    fun onForeground() {
        scope.launch {
            billingRepository.refreshCatalog()
            process(billingRepository.queryPurchases())
        }
    }

    fun close() {
        scope.cancel()
    }

    private suspend fun process(purchases: List<StorePurchase>) = processing.withLock {
        purchases.forEach { purchase ->
            val product = purchase.productIds.firstNotNullOfOrNull(products::get) ?: return@forEach
            entitlementRepository.recordPurchase(purchase, product)
        }
        entitlementRepository.purchasesNeedingConsumption().forEach { token ->
            if (billingRepository.consume(token)) {
                entitlementRepository.markConsumed(token)
            } else {
                entitlementRepository.markConsumptionFailed(token)
            }
        }
    }
}
