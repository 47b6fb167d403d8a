package com.dalvano.app.core.analysis.spotlight

enum class DataSpotlightStatus(val storageKey: String) {
    PENDING("pending"),
    COMPLETE("complete"),
    FAILED("failed"),
    UNAVAILABLE("unavailable");

    companion object {
        fun fromStorageKey(key: String): DataSpotlightStatus = entries.first { it.storageKey == key }
    }
}
