package com.dalvano.app.core.model

/** Where the matching event was witnessed; [Other] means no preset witness. [storageKey] is persisted. */
enum class SynchronicitySource(val storageKey: String) {
    Tv("tv"),
    Conversation("conversation"),
    Radio("radio"),
    Internet("internet"),
    Book("book"),
    Music("music"),
    PhysicalWorld("physical_world"),
    Thought("thought"),
    Other("other");

    companion object {
        /** Unknown keys read back as [Other]. */
        fun fromStorageKey(key: String): SynchronicitySource = entries.firstOrNull { it.storageKey == key } ?: Other
    }
}
