package com.dalvano.app.core.billing

/** The outcome of opening the store's purchase sheet; the purchase itself arrives as an update. */
enum class BillingLaunchResult {
    LAUNCHED,
    CANCELLED,
    ALREADY_OWNED,
    UNAVAILABLE,
    FAILED
}
