package com.dalvano.app.core.analysis.semantic

enum class LanguageCommonnessClass(val storageKey: String) {
    VERY_COMMON("very_common"),
    COMMON("common"),
    UNCOMMON("uncommon"),
    RARE("rare");

    companion object {
        fun fromStorageKey(key: String?): LanguageCommonnessClass? = entries.firstOrNull { it.storageKey == key }
    }
}
