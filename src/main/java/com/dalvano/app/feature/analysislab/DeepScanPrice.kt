/*
 * Gives the deep-scan product's formatted price from this billing catalog, or null when the
 * product is disabled or billing is not ready.
 */
package com.dalvano.app.feature.analysislab

import com.dalvano.app.core.billing.AnalysisProductCatalog
import com.dalvano.app.core.billing.BillingCatalog
import com.dalvano.app.core.billing.BillingConnectionState
import com.dalvano.app.core.billing.StoreProduct

internal fun BillingCatalog.currentDeepScanPrice(): String? {
    val productDefinition = AnalysisProductCatalog.deepScan
    if (!productDefinition.enabled || connectionState != BillingConnectionState.READY) {
        return null
    }
    // Duplicate product ids also yield null, as does a blank price.
    return products.singleOrNull { product -> product.productId == productDefinition.productId }
        ?.formattedPrice
        ?.takeIf(String::isNotBlank)
}
