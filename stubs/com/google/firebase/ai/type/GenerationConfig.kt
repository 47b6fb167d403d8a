// Stand-in for Firebase AI's generation settings (firebase-ai is not served by any registry):
// the builder fields the app sets, the thinking level, the backend choice and the response.
package com.google.firebase.ai.type

/**
 * Builder lambdas set nullable fields, which are copied unchanged into immutable config objects,
 * so unset ones stay null; the backend and response types only carry a name or text.
 */
class GenerationConfig internal constructor(
    val candidateCount: Int?,
    val maxOutputTokens: Int?,
    val responseMimeType: String?,
    val responseSchema: Schema?,
    val thinkingConfig: ThinkingConfig?,
) {
    class Builder internal constructor() {
        var candidateCount: Int? = null
        var maxOutputTokens: Int? = null
        var responseMimeType: String? = null
        var responseSchema: Schema? = null
        var thinkingConfig: ThinkingConfig? = null
    }
}

fun generationConfig(init: GenerationConfig.Builder.() -> Unit): GenerationConfig =
    GenerationConfig.Builder().apply(init).run {
        GenerationConfig(candidateCount, maxOutputTokens, responseMimeType, responseSchema, thinkingConfig)
    }

class ThinkingConfig internal constructor(val thinkingLevel: ThinkingLevel?) {
    class Builder internal constructor() {
        var thinkingLevel: ThinkingLevel? = null
    }
}

fun thinkingConfig(init: ThinkingConfig.Builder.() -> Unit): ThinkingConfig =
    ThinkingConfig(ThinkingConfig.Builder().apply(init).thinkingLevel)

enum class ThinkingLevel { MINIMAL }

class GenerativeBackend private constructor(val name: String) {
    companion object {
        fun googleAI(): GenerativeBackend = GenerativeBackend("googleAI")
    }
}

class GenerateContentResponse internal constructor(val text: String?)
