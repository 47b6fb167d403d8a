package com.dalvano.app.core.model

/** What kind of thing coincided. [storageKey] is persisted and exported; never change it. */
enum class SynchronicityType(val storageKey: String) {
    Word("word"),
    Number("number"),
    Person("person"),
    Thought("thought"),
    Event("event"),
    Media("media"),
    Place("place"),
    Other("other");

    companion object {
        /** Unknown keys read back as [Other]. */
        fun fromStorageKey(key: String): SynchronicityType = entries.firstOrNull { it.storageKey == key } ?: Other
    }
}
