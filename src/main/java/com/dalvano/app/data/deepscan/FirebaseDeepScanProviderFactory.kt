/*
 * Builds the DeepScanProvider that the app uses. It falls back to a provider that never produces
 * output when cloud analysis is not configured, when no FirebaseApp can be obtained, or when setup
 * throws. On the configured path it gets a FirebaseApp, creates a Firebase AI instance on the
 * Google AI backend, and builds two generative models. The models differ only in response schema,
 * output token cap and system instruction. Each model is wrapped in a consent-aware client that
 * shares one CloudConsentGate. That gate also supplies the provider's service state.
 */
package com.dalvano.app.data.deepscan

import android.content.Context

import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.ai.ai
import com.google.firebase.ai.type.GenerativeBackend
import com.google.firebase.ai.type.ThinkingLevel
import com.google.firebase.ai.type.content
import com.google.firebase.ai.type.generationConfig
import com.google.firebase.ai.type.thinkingConfig
import com.dalvano.app.core.analysis.deepscan.DeepScanProvider
import com.dalvano.app.core.analysis.semantic.SemanticServiceState
import com.dalvano.app.core.privacy.CloudConsentGate
import com.dalvano.app.data.privacy.ConsentAwareStructuredClient
import com.dalvano.app.data.semantic.FirebaseGeminiStructuredClient
import com.dalvano.app.data.semantic.GeminiStructuredClient

import kotlinx.coroutines.flow.MutableStateFlow

object FirebaseDeepScanProviderFactory {
    /**
     * Both providers are passed as lambdas, so only the one that guardedDeepScanProvider chooses
     * is ever built.
     */
    fun create(
        context: Context,
        cloudConsentGate: CloudConsentGate,
        configured: Boolean = true
    ): DeepScanProvider = guardedDeepScanProvider(
        cloudAnalysisAvailable = configured,
        configuredProvider = { createConfigured(context, cloudConsentGate) },
        unavailableProvider = { unavailableProvider() }
    )

    private fun createConfigured(
        context: Context,
        consentGate: CloudConsentGate
    ): DeepScanProvider {
        // Reuses the first existing app. If none exists and initializeApp also yields null, the
        // unavailable provider is returned instead of throwing.
        val firebaseApp = FirebaseApp.getApps(context).firstOrNull()
            ?: FirebaseApp.initializeApp(context)
            ?: return unavailableProvider()
        val firebaseAI = Firebase.ai(
            firebaseApp,
            backend = GenerativeBackend.googleAI(),
            useLimitedUseAppCheckTokens = true
        )
        // The classification model returns JSON in the classification schema, with one candidate,
        // at most 2,048 output tokens and minimal thinking.
        val classificationModel = firebaseAI.generativeModel(
            modelName = "gemini-3.5-flash-lite",
            generationConfig = generationConfig {
                responseMimeType = "application/json"
                responseSchema = DeepScanGeminiSchema.classification
                candidateCount = 1
                maxOutputTokens = 2_048
                thinkingConfig = thinkingConfig {
                    thinkingLevel = ThinkingLevel.MINIMAL
                }
            },
            systemInstruction = content {
                text(DeepScanPromptBuilder.CLASSIFICATION_SYSTEM_INSTRUCTION)
            }
        )
        // Uses the same settings as the classification model, except for the explanation schema, a
        // larger 3,072-token cap and the explanation system instruction.
        val explanationModel = firebaseAI.generativeModel(
            modelName = "gemini-3.5-flash-lite",
            generationConfig = generationConfig {
                responseMimeType = "application/json"
                responseSchema = DeepScanGeminiSchema.explanation
                candidateCount = 1
                maxOutputTokens = 3_072
                thinkingConfig = thinkingConfig {
                    thinkingLevel = ThinkingLevel.MINIMAL
                }
            },
            systemInstruction = content {
                text(DeepScanPromptBuilder.EXPLANATION_SYSTEM_INSTRUCTION)
            }
        )
        // Wrapping both clients lets each request, classification or explanation, pass through the
        // same consent gate.
        val classificationClient = ConsentAwareStructuredClient(FirebaseGeminiStructuredClient(classificationModel), consentGate)
        val explanationClient = ConsentAwareStructuredClient(FirebaseGeminiStructuredClient(explanationModel), consentGate)
        // The classification client goes in as client and the explanation client as
        // explanationClient. The service state comes from stateWhileAllowed, given a Ready flow
        // and Unavailable as the alternative.
        return GeminiDeepScanProvider(
            client = classificationClient,
            serviceState = consentGate.stateWhileAllowed(
                MutableStateFlow<SemanticServiceState>(
                    SemanticServiceState.Ready("gemini-3.5-flash-lite:syncpoint-structured-semantic-v1")
                ),
                SemanticServiceState.Unavailable
            ),
            explanationClient = explanationClient
        )
    }

    /**
     * Its client returns null for every prompt, and its service state is fixed at Unavailable.
     */
    private fun unavailableProvider(): DeepScanProvider = GeminiDeepScanProvider(
        client = object : GeminiStructuredClient {
            override suspend fun generate(prompt: String, repairInstruction: String?): String? = null
        },
        serviceState = MutableStateFlow<SemanticServiceState>(SemanticServiceState.Unavailable)
    )
}

/**
 * Used both by create and directly with plain lambdas. For example, passing false returns
 * unavailableProvider() without ever calling configuredProvider.
 */
fun guardedDeepScanProvider(
    cloudAnalysisAvailable: Boolean,
    configuredProvider: () -> DeepScanProvider,
    unavailableProvider: () -> DeepScanProvider
): DeepScanProvider {
    if (!cloudAnalysisAvailable) return unavailableProvider()
    // Any Exception thrown while building the configured provider is swallowed and replaced by the
    // unavailable provider. Errors that are not Exceptions still propagate.
    return try {
        configuredProvider()
    } catch (e: Exception) {
        unavailableProvider()
    }
}
