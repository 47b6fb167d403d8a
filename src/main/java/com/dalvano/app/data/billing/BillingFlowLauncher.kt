package com.dalvano.app.data.billing

import android.app.Activity

import com.dalvano.app.core.billing.BillingLaunchResult

interface BillingFlowLauncher {
    /** Opens the store's purchase sheet for productId; the purchase itself arrives as an update. */
    suspend fun launch(activity: Activity, productId: String): BillingLaunchResult
}
