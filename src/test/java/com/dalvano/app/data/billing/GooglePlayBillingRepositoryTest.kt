/*
 * Checks GooglePlayBillingRepository backed by a real PlayBillingClientGateway under Robolectric,
 * where no store can be reached. After refreshCatalog, the catalog reports UNAVAILABLE with no
 * products. Launching a purchase of the deep scan product returns UNAVAILABLE, and queryPurchases
 * fails instead of returning an empty list.
 */
package com.dalvano.app.data.billing

import android.app.Activity
import android.app.Application

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4

import com.dalvano.app.core.billing.AnalysisProductCatalog
import com.dalvano.app.core.billing.BillingConnectionState
import com.dalvano.app.core.billing.BillingLaunchResult

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

// The app's own Application class needs the whole container, which this test does not use.
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class GooglePlayBillingRepositoryTest {
    @Test
    fun withoutAStoreBillingReadsUnavailableAndNothingIsSold() = runBlocking {
        val repository = GooglePlayBillingRepository(
            gateway = PlayBillingClientGateway(ApplicationProvider.getApplicationContext()),
            supportedProducts = AnalysisProductCatalog.supported,
        )
        repository.refreshCatalog()

        val catalog = repository.catalog.value
        assertEquals(BillingConnectionState.UNAVAILABLE, catalog.connectionState)
        assertTrue(catalog.products.isEmpty())
        // Robolectric builds a bare Activity only to supply launch with its activity argument.
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        assertEquals(BillingLaunchResult.UNAVAILABLE, repository.launch(activity, AnalysisProductCatalog.deepScan.productId))
        // runCatching turns the thrown exception into a failed Result, so the test asserts failure
        // without depending on the exception type.
        assertTrue(runCatching { repository.queryPurchases() }.isFailure)
    }
}
