// Stand-in for Firebase AI's Content and its builder (firebase-ai is not served by any
// registry): a role and the text parts the app adds.
package com.google.firebase.ai.type

class Content internal constructor(val role: String?, val parts: List<String>) {
    class Builder internal constructor() {
        internal val parts = mutableListOf<String>()

        fun text(text: String): Builder = apply { parts.add(text) }
    }
}

fun content(role: String? = "user", init: Content.Builder.() -> Unit): Content =
    Content(role, Content.Builder().apply(init).parts.toList())
