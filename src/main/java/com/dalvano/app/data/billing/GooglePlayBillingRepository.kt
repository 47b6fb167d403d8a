/*
 * Puts the Play gateway behind the app's billing and purchase-launch interfaces, limited to the
 * supported product ids. refreshCatalog publishes CONNECTING, then READY with the store's offers
 * or UNAVAILABLE when connecting or querying fails. Every other call connects first, and launch
 * refuses ids outside the supported set.
 */
package com.dalvano.app.data.billing

import android.app.Activity

import com.dalvano.app.core.billing.AnalysisProduct
import com.dalvano.app.core.billing.BillingCatalog
import com.dalvano.app.core.billing.BillingConnectionState
import com.dalvano.app.core.billing.BillingLaunchResult
import com.dalvano.app.core.billing.BillingRepository
import com.dalvano.app.core.billing.StorePurchase

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The Play store behind BillingRepository and BillingFlowLauncher, limited to supportedProducts. */
class GooglePlayBillingRepository(
    private val gateway: PlayBillingClientGateway,
    private val supportedProducts: List<AnalysisProduct>,
) : BillingRepository, BillingFlowLauncher {
    private val advertised = supportedProducts.map { it.productId }.toSet()
    /**
     * The catalog starts out unavailable with no offers, still listing the advertised ids.
     */
    private val mutableCatalog = MutableStateFlow(BillingCatalog(BillingConnectionState.UNAVAILABLE, emptyList(), advertised))

    override val catalog: StateFlow<BillingCatalog> = mutableCatalog.asStateFlow()

    override val purchaseUpdates: Flow<List<StorePurchase>> = gateway.purchaseUpdates

    override suspend fun refreshCatalog() {
        mutableCatalog.value = mutableCatalog.value.copy(connectionState = BillingConnectionState.CONNECTING)
        // products is null when connecting fails or the store cannot answer the query.
        val products = if (gateway.connect()) gateway.queryProducts(advertised.toList()) else null
        mutableCatalog.value = if (products == null) {
            BillingCatalog(BillingConnectionState.UNAVAILABLE, emptyList(), advertised)
        } else {
            // Offers for ids outside the advertised set are dropped, even if the store returns
            // them.
            BillingCatalog(BillingConnectionState.READY, products.filter { it.productId in advertised }, advertised)
        }
    }

    override suspend fun queryPurchases(): List<StorePurchase> {
        // Unlike the other calls, this one throws IllegalStateException instead of returning an
        // empty result.
        check(gateway.connect()) { "Billing is unavailable" }
        return checkNotNull(gateway.queryPurchases()) { "Purchases could not be read" }
    }

    /**
     * The && means consume is never attempted when connecting fails.
     */
    override suspend fun consume(purchaseToken: String): Boolean = gateway.connect() && gateway.consume(purchaseToken)

    override suspend fun launch(activity: Activity, productId: String): BillingLaunchResult {
        if (productId !in advertised || !gateway.connect()) return BillingLaunchResult.UNAVAILABLE
        return gateway.launch(activity, productId)
    }
}
