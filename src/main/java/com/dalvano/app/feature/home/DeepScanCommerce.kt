package com.dalvano.app.feature.home

import com.dalvano.app.core.analysis.deepscan.AnalysisReport
import com.dalvano.app.core.analysis.deepscan.AnalysisReportSummary
import com.dalvano.app.core.billing.AnalysisProductCatalog
import com.dalvano.app.core.billing.BillingCatalog
import com.dalvano.app.core.billing.BillingConnectionState
import com.dalvano.app.core.billing.EntitlementSummary

/**
 * The deep-scan commerce state, bundled together: the billing catalog, the
 * local entitlement snapshot, the newest non-terminal analysis summary, and
 * the newest completed full report.
 */
internal data class DeepScanCommerce(
    val catalog: BillingCatalog,
    val entitlement: EntitlementSummary,
    val nonterminal: AnalysisReportSummary?,
    /**
     * The newest completed full deep-scan report, kept separate from
     * [nonterminal].
     */
    val latestCompleted: AnalysisReport?,
) {
    /**
     * The deep-scan product id stays in advertisedProductIds even though products is empty, so
     * this catalog still names that product while no purchasable offer is loaded. Being a single
     * shared value, every caller falling back gets the same instance with all four entitlement
     * counts at zero.
     */
    companion object {
        /**
         * Fallback state: billing connection unavailable, no products, no
         * entitlement, no summary and no completed report.
         */
        val Unavailable: DeepScanCommerce =
            DeepScanCommerce(
                catalog =
                    BillingCatalog(
                        connectionState = BillingConnectionState.UNAVAILABLE,
                        products = emptyList(),
                        advertisedProductIds = setOf(AnalysisProductCatalog.deepScan.productId),
                    ),
                entitlement = EntitlementSummary(0, 0, 0, 0),
                nonterminal = null,
                latestCompleted = null,
            )
    }
}
