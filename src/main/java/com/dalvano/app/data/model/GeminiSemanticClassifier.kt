/*
 * Turns a trigger and a matching event into a cloud semantic judgement for common-occurrence
 * analysis. A SemanticRequest is serialized into a small JSON prompt and sent through a
 * GeminiClient, and the raw reply goes to SemanticResponseParser. Any error other than
 * cancellation becomes a Failure with a fixed message. The factory wraps the client in the cloud
 * consent gate. It falls back to UnavailableGeminiSemanticClassifier when the feature is not
 * configured or construction throws. The Firebase client takes the model name, response schema,
 * token cap and system instruction from the companion constants.
 */
package com.dalvano.app.data.model

import com.google.firebase.Firebase
import com.google.firebase.ai.ai
import com.google.firebase.ai.type.GenerativeBackend
import com.google.firebase.ai.type.Schema
import com.google.firebase.ai.type.ThinkingLevel
import com.google.firebase.ai.type.content
import com.google.firebase.ai.type.generationConfig
import com.google.firebase.ai.type.thinkingConfig
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.dalvano.app.core.analysis.commonoccurrence.CommonOccurrenceExplanation
import com.dalvano.app.core.analysis.commonoccurrence.SemanticClassifier
import com.dalvano.app.core.analysis.commonoccurrence.SemanticOutcome
import com.dalvano.app.core.analysis.commonoccurrence.SemanticRequest
import com.dalvano.app.core.analysis.commonoccurrence.SemanticServiceState
import com.dalvano.app.core.privacy.CloudConsentGate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.CancellationException

class GeminiSemanticClassifier(
    private val client: GeminiClient,
    private val parser: SemanticResponseParser,
    serviceState: StateFlow<SemanticServiceState> = MutableStateFlow(SemanticServiceState.Ready)
) : SemanticClassifier {
    /**
     * Exposed as given. classify reads its current value on each call, so a caller holding a
     * MutableStateFlow can switch classification off by moving it away from Ready.
     */
    override val serviceState: StateFlow<SemanticServiceState> = serviceState

    override val modelVersion: String = MODEL_VERSION

    /**
     * serializeNulls makes Gson write a null value as JSON null instead of dropping the key, so
     * the prompt keeps both keys.
     */
    private val gson: Gson = GsonBuilder().serializeNulls().create()

    override suspend fun classify(request: SemanticRequest): SemanticOutcome {
        // Any state other than Ready returns Unavailable before the client is called, which is
        // distinct from Failure.
        if (serviceState.value != SemanticServiceState.Ready) return SemanticOutcome.Unavailable
        return try {
            // A null reply from the client gives the same Failure as a thrown error.
            val raw = client.generate(prompt(request))
                ?: return SemanticOutcome.Failure(FAILURE_MESSAGE)
            // The parser also receives the entry text, which the prompt never sends; a null parse
            // result is reported as Failure.
            val parsed = parser.parse(raw, request.entryText)
                ?: return SemanticOutcome.Failure(FAILURE_MESSAGE)
            SemanticOutcome.Success(parsed, MODEL_VERSION)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            SemanticOutcome.Failure(FAILURE_MESSAGE)
        }
    }

    /**
     * Builds a two-key JSON object in insertion order: triggerText "red car" and matchingText "saw
     * a red car" give {"trigger":"red car","matchingEvent":"saw a red car"}.
     */
    private fun prompt(request: SemanticRequest): String =
        gson.toJson(
            linkedMapOf(
                "trigger" to request.triggerText,
                "matchingEvent" to request.matchingText
            )
        )

    companion object {
        const val MODEL_NAME = "gemini-3.5-flash-lite"
        // Returned both as modelVersion and with each Success, so stored results can be tied to
        // this model and prompt setup.
        const val MODEL_VERSION = "gemini-3.5-flash-lite:syncpoint-semantic-v2"
        const val CANDIDATE_COUNT = 1
        const val MAX_OUTPUT_TOKENS = 512
        const val USE_LIMITED_USE_APP_CHECK_TOKENS = true

        val SYSTEM_INSTRUCTION =
            "You analyze whether two ordinary events are naturally related through common language, " +
                "shared context, physical relationships, frequent exposure, or everyday behavior. " +
                "Favor ordinary explanations when supported by the provided facts. " +
                "Do not speculate about hidden causes, telepathy, surveillance, thought transmission, " +
                "technology-based influence, supernatural causes, conspiracies, diagnosis, or " +
                "intentional external coordination. Missing context is not evidence of anything " +
                "extraordinary. Keep explanation within 240 characters. Select explanation exactly " +
                "from the schema options. Return only the requested JSON object."

        private const val FAILURE_MESSAGE =
            "Cloud analysis is unavailable. Deterministic analysis remains active."

        val THINKING_LEVEL = ThinkingLevel.MINIMAL

        // The schema's explanation field is an enumeration of exactly these strings, so the
        // model's explanation is limited to one of them.
        val EXPLANATION_OPTIONS = listOf(
            "The two events share a natural relationship.",
            "The two events share the same context.",
            "The matching event contains common language.",
            "Everyday events have frequent opportunities for an ordinary overlap.",
            "The available context does not support a specific ordinary relationship yet."
        )

        // Becomes the object schema in createFirebaseGeminiClient; its keys are the fields the
        // model is asked to return.
        val RESPONSE_SCHEMA: Map<String, Schema> = mapOf(
            "semanticRelatedness" to Schema.numDouble(),
            "contextFit" to Schema.numDouble(),
            "ordinaryAssociation" to Schema.boolean(),
            "explanation" to Schema.enumeration(
                EXPLANATION_OPTIONS,
                "Select the best grounded ordinary explanation."
            )
        )

        val RESPONSE_FIELDS = RESPONSE_SCHEMA.keys
    }
}

fun createGeminiSemanticClassifier(
    configured: Boolean,
    cloudConsentGate: CloudConsentGate,
    clientFactory: () -> GeminiClient = ::createFirebaseGeminiClient,
): SemanticClassifier {
    // When not configured, no client is created at all.
    if (!configured) return UnavailableGeminiSemanticClassifier
    return try {
        GeminiSemanticClassifier(
            client = object : GeminiClient {
                // clientFactory runs while this object is being constructed, so an exception from
                // it is caught below and yields the unavailable classifier.
                private val client = clientFactory()
                // Every cloud request goes through the user's consent gate.
                override suspend fun generate(prompt: String): String? =
                    cloudConsentGate.runIfAllowed(null) { client.generate(prompt) }
            },
            parser = SemanticResponseParser(CommonOccurrenceExplanation()),
            serviceState = MutableStateFlow(SemanticServiceState.Ready),
        )
    } catch (_: Exception) {
        UnavailableGeminiSemanticClassifier
    }
}

fun createFirebaseGeminiClient(): GeminiClient {
    // Uses the Google AI backend, with limited-use App Check tokens as set by the companion flag.
    val ai = Firebase.ai(backend = GenerativeBackend.googleAI(), useLimitedUseAppCheckTokens = GeminiSemanticClassifier.USE_LIMITED_USE_APP_CHECK_TOKENS)
    val systemInstruction = content { text(GeminiSemanticClassifier.SYSTEM_INSTRUCTION) }
    val model =
        ai.generativeModel(
            modelName = GeminiSemanticClassifier.MODEL_NAME,
            generationConfig =
                generationConfig {
                    // A single candidate is requested, so the response text comes from one answer.
                    candidateCount = GeminiSemanticClassifier.CANDIDATE_COUNT
                    maxOutputTokens = GeminiSemanticClassifier.MAX_OUTPUT_TOKENS
                    responseMimeType = "application/json"
                    // Schema.obj turns the field map into the JSON object schema that the reply is
                    // asked to follow.
                    responseSchema = Schema.obj(GeminiSemanticClassifier.RESPONSE_SCHEMA)
                    thinkingConfig =
                        thinkingConfig {
                            thinkingLevel = GeminiSemanticClassifier.THINKING_LEVEL
                        }
                },
            systemInstruction = systemInstruction,
        )
    return object : GeminiClient {
        // text is null when the response carries no text, and classify turns that into Failure.
        override suspend fun generate(prompt: String): String? =
            model.generateContent(prompt).text
    }
}
