/*
 * Builds a DataSpotlightProvider backed by a Gemini model through Firebase AI, or a fallback
 * provider that cannot generate anything. create takes the configured path only when asked to, and
 * turns any setup exception into the fallback. The configured path finds or initializes a
 * FirebaseApp, then builds a model with a response schema and minimal thinking. It routes that
 * model's client through ConsentAwareStructuredClient and derives the service state from the
 * consent gate.
 */
package com.dalvano.app.data.spotlight

import android.content.Context
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.ai.ai
import com.google.firebase.ai.type.GenerativeBackend
import com.google.firebase.ai.type.ThinkingLevel
import com.google.firebase.ai.type.content
import com.google.firebase.ai.type.generationConfig
import com.google.firebase.ai.type.thinkingConfig
import com.dalvano.app.core.analysis.semantic.SemanticServiceState
import com.dalvano.app.core.analysis.spotlight.DataSpotlightProvider
import com.dalvano.app.core.privacy.CloudConsentGate
import com.dalvano.app.data.privacy.ConsentAwareStructuredClient
import com.dalvano.app.data.semantic.FirebaseGeminiStructuredClient
import com.dalvano.app.data.semantic.GeminiStructuredClient
import kotlinx.coroutines.flow.MutableStateFlow

object FirebaseDataSpotlightProviderFactory {

    fun create(
        context: Context,
        cloudConsentGate: CloudConsentGate,
        configured: Boolean = true,
    ): DataSpotlightProvider = if (configured) {
        // Any exception while building the Firebase app or model is caught here, so callers
        // receive the unavailable provider instead of a failure.
        try {
            createConfigured(context, cloudConsentGate)
        } catch (e: Exception) {
            unavailableProvider()
        }
    } else {
        unavailableProvider()
    }

    private fun createConfigured(
        context: Context,
        consentGate: CloudConsentGate,
    ): DataSpotlightProvider {
        // Reuses the first registered FirebaseApp; if none exists, initializes the default one,
        // and a null result from that returns the unavailable provider.
        val app = FirebaseApp.getApps(context).firstOrNull()
            ?: FirebaseApp.initializeApp(context)
            ?: return unavailableProvider()
        val model = Firebase.ai(
            app = app,
            backend = GenerativeBackend.googleAI(),
            useLimitedUseAppCheckTokens = GeminiDataSpotlightProvider.USE_LIMITED_USE_APP_CHECK_TOKENS,
        )
            .generativeModel(
                modelName = "gemini-3.5-flash-lite",
                generationConfig = generationConfig {
                    // Candidate count, token limit and MIME type come from
                    // GeminiDataSpotlightProvider constants, and the schema from
                    // GeminiDataSpotlightSchema.
                    candidateCount = GeminiDataSpotlightProvider.CANDIDATE_COUNT
                    maxOutputTokens = GeminiDataSpotlightProvider.MAX_OUTPUT_TOKENS
                    responseMimeType = GeminiDataSpotlightProvider.RESPONSE_MIME_TYPE
                    responseSchema = GeminiDataSpotlightSchema.response
                    thinkingConfig = thinkingConfig {
                        thinkingLevel = ThinkingLevel.MINIMAL
                    }
                },
                systemInstruction = content { text(DataSpotlightPromptBuilder.SYSTEM_INSTRUCTION) },
            )
        // Generation requests reach the Firebase-backed client only through this wrapper, which
        // holds the consent gate.
        val structuredClient = ConsentAwareStructuredClient(
            delegate = FirebaseGeminiStructuredClient(model),
            gate = consentGate,
        )
        // The upstream flow is fixed at Ready with a model label, and the gate is given
        // Unavailable as the alternative state.
        val runtimeState = consentGate.stateWhileAllowed(
            upstream = MutableStateFlow(
                SemanticServiceState.Ready("gemini-3.5-flash-lite:syncpoint-data-spotlight-v2")
            ),
            unavailable = SemanticServiceState.Unavailable,
        )

        return GeminiDataSpotlightProvider(
            client = structuredClient,
            serviceState = runtimeState,
            consentGate = consentGate,
        )
    }

    /**
     * The stub client returns null for every prompt, and the state flow stays Unavailable; no
     * consent gate is passed here.
     */
    private fun unavailableProvider(): DataSpotlightProvider {
        return GeminiDataSpotlightProvider(
            client = object : GeminiStructuredClient {
                override suspend fun generate(prompt: String, repairInstruction: String?): String? = null
            },
            serviceState = MutableStateFlow<SemanticServiceState>(
                SemanticServiceState.Unavailable
            ),
        )
    }
}
