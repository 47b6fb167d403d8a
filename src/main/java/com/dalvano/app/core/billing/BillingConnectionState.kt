package com.dalvano.app.core.billing

enum class BillingConnectionState {
    CONNECTING,
    READY,
    UNAVAILABLE
}
