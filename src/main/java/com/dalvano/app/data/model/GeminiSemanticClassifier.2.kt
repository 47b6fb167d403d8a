package com.dalvano.app.data.model

import com.google.firebase.Firebase
import com.google.firebase.ai.ai
import com.google.firebase.ai.type.GenerativeBackend
import com.google.firebase.ai.type.Schema
import com.google.firebase.ai.type.content
import com.google.firebase.ai.type.generationConfig
import com.google.firebase.ai.type.thinkingConfig
import com.dalvano.app.core.analysis.commonoccurrence.CommonOccurrenceExplanation
import com.dalvano.app.core.analysis.commonoccurrence.SemanticClassifier
import com.dalvano.app.core.analysis.commonoccurrence.SemanticServiceState
import com.dalvano.app.core.privacy.CloudConsentGate
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Falls back to the unavailable classifier when cloud analysis is off or when building the client
 * throws, so callers always get a usable classifier.
 */
fun createGeminiSemanticClassifier(
    cloudAnalysisAvailable: Boolean,
    consentGate: CloudConsentGate,
    clientFactory: () -> GeminiClient = ::createFirebaseGeminiClient,
): SemanticClassifier {
    if (!cloudAnalysisAvailable) return UnavailableGeminiSemanticClassifier
    return try {
        GeminiSemanticClassifier(
            geminiClient = object : GeminiClient {
                // The client is built while this object is created inside the try, so a failing
                // factory yields the unavailable classifier instead of crashing.
                private val client = clientFactory()
                // Every cloud request goes through the user's consent gate.
                override suspend fun generate(prompt: String): String =
                    consentGate.runIfAllowed(null) { client.generate(prompt) }
            },
            responseParser = SemanticResponseParser(CommonOccurrenceExplanation()),
            state = MutableStateFlow(SemanticServiceState.Ready),
        )
    } catch (_: Exception) {
        UnavailableGeminiSemanticClassifier
    }
}

fun createFirebaseGeminiClient(): GeminiClient {
    val ai = Firebase.ai(backend = GenerativeBackend.googleAI(), useLimitedUseAppCheckTokens = true)
    val systemInstruction = content { addText(GeminiSemanticClassifier.SYSTEM_INSTRUCTION) }
    val model =
        ai.generativeModel(
            modelName = "gemini-3.5-flash-lite",
            generationConfig =
                generationConfig {
                    // One candidate and a JSON response limited to the schema give the parser a
                    // single structured answer to read.
                    candidateCount = 1
                    maxOutputTokens = 512
                    responseMimeType = "application/json"
                    responseSchema = Schema.obj(GeminiSemanticClassifier.RESPONSE_SCHEMA)
                    thinkingConfig =
                        thinkingConfig {
                            thinkingLevel = GeminiSemanticClassifier.THINKING_LEVEL
                        }
                },
            systemInstruction = systemInstruction,
        )
    return object : GeminiClient {
        override suspend fun generate(prompt: String): String =
            model.generateContent(prompt).text
    }
}
