/*
 * Names the deep-scan messages for purchase, reconciliation, entry, entitlement, start and retry
 * outcomes.
 */
package com.dalvano.app.feature.home

enum class HomeDeepScanMessage {
    PURCHASE_CANCELLED,
    PURCHASE_UNAVAILABLE,
    PURCHASE_FAILED,
    RECONCILING_ALREADY_OWNED,
    NEEDS_ENTRIES,
    NO_ENTITLEMENT,
    START_FAILED,
    RETRY_FAILED,
}
