package com.dalvano.app.core.billing

/**
 * A consumable in-app product. productId must equal the Play Console product id; one purchase of
 * quantity n grants scansPerUnit × n reports.
 */
data class AnalysisProduct(
    val productId: String,
    val reportType: AnalysisReportType,
    val scansPerUnit: Int = 1,
    val enabled: Boolean,
)

object AnalysisProductCatalog {
    val deepScan: AnalysisProduct = AnalysisProduct(
        productId = "deep_scan_report",
        reportType = AnalysisReportType.DEEP_SCAN,
        enabled = true,
    )

    /** The enabled products, the only ones the billing repository loads and grants. */
    val supported: List<AnalysisProduct> = listOf(deepScan).filter { it.enabled }
}
