/*
 * Wraps the Play BillingClient, turning its callbacks into suspending calls. connect is serialized
 * by a mutex and bounded by a timeout, and each query returns null, or false for consume, when the
 * store's answer is not OK. queryProducts caches ProductDetails by id, and launch depends on that
 * cache, so a product must be queried before its sheet can open. Purchases reported by the
 * client's listener are pushed into a shared flow that callers collect.
 */
package com.dalvano.app.data.billing

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.dalvano.app.core.billing.BillingLaunchResult
import com.dalvano.app.core.billing.StoreProduct
import com.dalvano.app.core.billing.StorePurchase
import com.dalvano.app.core.billing.StorePurchaseState

import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.resume

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The only class that talks to Google Play Billing. It connects on demand; where no store answers,
 * every call reports failure.
 */
class PlayBillingClientGateway(context: Context) {
    /**
     * tryEmit from the listener never suspends; with no collector an update is dropped, and when
     * 16 updates wait unread a further one is dropped.
     */
    private val updates = MutableSharedFlow<List<StorePurchase>>(extraBufferCapacity = 16)
    /**
     * A concurrent map, since queryProducts writes it from a coroutine while launch reads it on
     * the main thread.
     */
    private val productDetails = ConcurrentHashMap<String, ProductDetails>()
    /**
     * Without it, two concurrent callers could each start a connection; the second now waits and
     * then finds isReady.
     */
    private val connection = Mutex()

    private val client: BillingClient = BillingClient.newBuilder(context.applicationContext)
        .setListener { result, purchases ->
            if (result.responseCode == BillingResponseCode.OK && purchases != null) updates.tryEmit(purchases.map(::toStorePurchase))
        }
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    val purchaseUpdates: Flow<List<StorePurchase>> = updates

    /** True once the store is connected; a store that does not answer in time counts as absent. */
    suspend fun connect(): Boolean = connection.withLock {
        // A timeout gives null, and == true turns that into false, as it does a failed setup.
        client.isReady || withTimeoutOrNull(CONNECT_TIMEOUT_MILLIS) {
            suspendCancellableCoroutine { continuation ->
                client.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(result: BillingResult) {
                        // The isActive check keeps a late callback after the timeout, or a later
                        // disconnect on this same listener, from resuming a finished continuation,
                        // which would throw.
                        if (continuation.isActive) continuation.resume(result.responseCode == BillingResponseCode.OK)
                    }

                    override fun onBillingServiceDisconnected() {
                        if (continuation.isActive) continuation.resume(false)
                    }
                })
            }
        } == true
    }

    /** The offers for productIds, or null when the store cannot answer. */
    suspend fun queryProducts(productIds: List<String>): List<StoreProduct>? {
        val params = QueryProductDetailsParams.newBuilder().setProductList(
            productIds.map {
                QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(BillingClient.ProductType.INAPP).build()
            },
        ).build()
        // The list is kept only when the response code is OK; otherwise the method returns null.
        val details = suspendCancellableCoroutine<List<ProductDetails>?> { continuation ->
            client.queryProductDetailsAsync(params) { result, found ->
                continuation.resume(found.productDetailsList.takeIf { result.responseCode == BillingResponseCode.OK })
            }
        } ?: return null
        // Every queried product is cached for launch, including those without a one-time price.
        details.forEach { productDetails[it.productId] = it }
        // Products without a one-time offer price are left out of the returned list.
        return details.mapNotNull { detail ->
            detail.oneTimePurchaseOfferDetails?.formattedPrice?.let { StoreProduct(detail.productId, it) }
        }
    }

    /** Opens the store sheet for a product loaded by queryProducts; call on the main thread. */
    fun launch(activity: Activity, productId: String): BillingLaunchResult {
        // A product that queryProducts has not cached yet cannot be launched.
        val details = productDetails[productId] ?: return BillingLaunchResult.UNAVAILABLE
        val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(
            listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()),
        ).build()
        return when (client.launchBillingFlow(activity, params).responseCode) {
            BillingResponseCode.OK -> BillingLaunchResult.LAUNCHED
            BillingResponseCode.USER_CANCELED -> BillingLaunchResult.CANCELLED
            BillingResponseCode.ITEM_ALREADY_OWNED -> BillingLaunchResult.ALREADY_OWNED
            BillingResponseCode.BILLING_UNAVAILABLE, BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingResponseCode.SERVICE_DISCONNECTED, BillingResponseCode.FEATURE_NOT_SUPPORTED,
            BillingResponseCode.ITEM_UNAVAILABLE -> BillingLaunchResult.UNAVAILABLE
            else -> BillingLaunchResult.FAILED
        }
    }

    /** The store's one-time purchases, or null when it cannot answer. */
    suspend fun queryPurchases(): List<StorePurchase>? = suspendCancellableCoroutine { continuation ->
        client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
        ) { result, purchases ->
            continuation.resume(purchases.map(::toStorePurchase).takeIf { result.responseCode == BillingResponseCode.OK })
        }
    }

    /**
     * Only a response code of OK counts as consumed.
     */
    suspend fun consume(purchaseToken: String): Boolean = suspendCancellableCoroutine { continuation ->
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()) { result, _ ->
            continuation.resume(result.responseCode == BillingResponseCode.OK)
        }
    }

    private fun toStorePurchase(purchase: Purchase): StorePurchase = StorePurchase(
        purchaseToken = purchase.purchaseToken,
        productIds = purchase.products,
        quantity = purchase.quantity,
        purchaseTimeEpochMs = purchase.purchaseTime,
        orderId = purchase.orderId,
        state = when (purchase.purchaseState) {
            // Any other purchase state maps to UNSPECIFIED.
            Purchase.PurchaseState.PURCHASED -> StorePurchaseState.PURCHASED
            Purchase.PurchaseState.PENDING -> StorePurchaseState.PENDING
            else -> StorePurchaseState.UNSPECIFIED
        },
    )

    private companion object {
        const val CONNECT_TIMEOUT_MILLIS = 10_000L
    }
}
