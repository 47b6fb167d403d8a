package com.dalvano.app.core.analysis.spotlight

/**
 * What a spotlight points at. Only EXACT_SHARED_WORD carries a focus word; each other kind is
 * allowed only when the request has the typed field it names.
 */
enum class DataSpotlightKind(val storageKey: String) {
    EXACT_SHARED_WORD("exact_shared_word"),
    SHARED_THEME("shared_theme"),
    PLACE("place"),
    PEOPLE("people"),
    TAGS("tags"),
    TIME_GAP("time_gap"),
    SOURCE("source");

    fun isSupportedBy(request: DataSpotlightRequest): Boolean = when (this) {
        EXACT_SHARED_WORD -> true
        SHARED_THEME -> request.themes.isNotEmpty()
        PLACE -> request.location != null
        PEOPLE -> request.people.isNotEmpty()
        TAGS -> request.tags.isNotEmpty()
        TIME_GAP -> request.timeGap != null
        SOURCE -> request.source != null
    }

    companion object {
        fun fromStorageKey(key: String): DataSpotlightKind? = entries.firstOrNull { it.storageKey == key }
    }
}
