package com.dalvano.app.core.analysis.semantic

/** Locally computed: how much everyday opportunity there was to meet the matching event. */
enum class ExposureOpportunity(val storageKey: String) {
    LOW("low"),
    MODERATE("moderate"),
    HIGH("high"),
    VERY_HIGH("very_high");

    companion object {
        fun fromStorageKey(key: String): ExposureOpportunity = entries.first { it.storageKey == key }
    }
}
