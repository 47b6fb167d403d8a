/*
 * Builds the semantic analysis provider that uses Gemini through Firebase AI, or a fallback
 * provider whose client returns null for every request and whose state stays Unavailable. create
 * goes through guardedSemanticProvider, so an unconfigured build, or any exception thrown during
 * Firebase setup, yields the fallback instead of propagating. The configured path reuses or
 * initializes a FirebaseApp and builds a schema-constrained model. The same consent gate then
 * wraps the client, shapes the exposed service state and is handed to the provider.
 */
package com.dalvano.app.data.semantic

import android.content.Context
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.ai.ai
import com.google.firebase.ai.type.GenerativeBackend
import com.google.firebase.ai.type.ThinkingLevel
import com.google.firebase.ai.type.content
import com.google.firebase.ai.type.generationConfig
import com.google.firebase.ai.type.thinkingConfig
import com.dalvano.app.core.analysis.semantic.SemanticAnalysisProvider
import com.dalvano.app.core.analysis.semantic.SemanticServiceState
import com.dalvano.app.core.privacy.CloudConsentGate
import com.dalvano.app.data.privacy.ConsentAwareStructuredClient
import kotlinx.coroutines.flow.MutableStateFlow

object FirebaseGeminiProviderFactory {
    /**
     * Passing configured = false skips all Firebase setup and returns the fallback provider
     * directly.
     */
    fun create(
        context: Context,
        cloudConsentGate: CloudConsentGate,
        configured: Boolean = true
    ): SemanticAnalysisProvider = guardedSemanticProvider(
        cloudAnalysisAvailable = configured,
        configuredProvider = { createConfigured(context, cloudConsentGate) },
        unavailableProvider = ::unavailableProvider
    )

    private fun createConfigured(
        context: Context,
        consentGate: CloudConsentGate
    ): SemanticAnalysisProvider {
        // Reuses the first already-initialized app. If none exists and initializeApp returns null,
        // for example when no Firebase options can be found, the fallback is returned instead of
        // throwing.
        val app = FirebaseApp.getApps(context).firstOrNull()
            ?: FirebaseApp.initializeApp(context)
            ?: return unavailableProvider()
        // Requests limited-use App Check tokens for calls to the Google AI backend.
        val ai = Firebase.ai(
            app = app,
            backend = GenerativeBackend.googleAI(),
            useLimitedUseAppCheckTokens = true
        )
        val model = ai.generativeModel(
            modelName = "gemini-3.5-flash-lite",
            generationConfig = generationConfig {
                // Candidate count, token limit, MIME type and response schema come from
                // GeminiSemanticAnalysisProvider and GeminiSemanticSchema, so the model and
                // provider share one definition.
                candidateCount = GeminiSemanticAnalysisProvider.CANDIDATE_COUNT
                maxOutputTokens = GeminiSemanticAnalysisProvider.MAX_OUTPUT_TOKENS
                responseMimeType = GeminiSemanticAnalysisProvider.RESPONSE_MIME_TYPE
                responseSchema = GeminiSemanticSchema.response
                thinkingConfig = thinkingConfig { thinkingLevel = ThinkingLevel.MINIMAL }
            },
            systemInstruction = content { text(SemanticPromptBuilder.SYSTEM_INSTRUCTION) }
        )
        // The consent gate is used three times: to wrap the raw client, to derive the exposed
        // state (with Unavailable as the alternative), and as the provider's own gate.
        return GeminiSemanticAnalysisProvider(
            client = ConsentAwareStructuredClient(
                delegate = FirebaseGeminiStructuredClient(model),
                gate = consentGate
            ),
            serviceState = consentGate.stateWhileAllowed(
                MutableStateFlow(
                    SemanticServiceState.Ready("gemini-3.5-flash-lite:syncpoint-structured-semantic-v1")
                ),
                SemanticServiceState.Unavailable
            ),
            consentGate = consentGate
        )
    }

    /**
     * Serves both the disabled case and the failed-setup case. Its client answers every prompt
     * with null, and no consent gate is passed.
     */
    private fun unavailableProvider(): SemanticAnalysisProvider =
        GeminiSemanticAnalysisProvider(
            client = object : GeminiStructuredClient {
                override suspend fun generate(prompt: String, repairInstruction: String?): String? =
                    null
            },
            serviceState = MutableStateFlow(SemanticServiceState.Unavailable)
        )
}
