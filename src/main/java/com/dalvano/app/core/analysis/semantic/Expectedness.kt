package com.dalvano.app.core.analysis.semantic

/** Locally computed: how expected a coincidence is, from very expected to highly unusual. */
enum class Expectedness(val storageKey: String) {
    VERY_EXPECTED("very_expected"),
    EXPECTED("expected"),
    MODERATELY_UNUSUAL("moderately_unusual"),
    UNUSUAL("unusual"),
    HIGHLY_UNUSUAL("highly_unusual");

    companion object {
        fun fromStorageKey(key: String): Expectedness = entries.first { it.storageKey == key }
    }
}
