/*
 * Validates a classifier reply strictly and maps it to a SemanticResponse. Every check throws on
 * failure, and the single catch turns any such RuntimeException, including Gson parse or cast
 * errors, into null.
 */
package com.dalvano.app.data.model

import com.dalvano.app.core.analysis.commonoccurrence.CommonOccurrenceExplanation
import com.dalvano.app.core.analysis.commonoccurrence.SemanticResponse
import com.google.gson.JsonParser

/**
 * Reads the classifier's JSON: two numbers in [0, 1], a boolean, and an explanation that is one of
 * GeminiSemanticClassifier.EXPLANATION_OPTIONS. Anything else gives null.
 */
class SemanticResponseParser(private val explanation: CommonOccurrenceExplanation) {
    /**
     * entryText is accepted but never read.
     */
    @Suppress("UNUSED_PARAMETER")
    fun parse(raw: String, entryText: String): SemanticResponse? = try {
        val root = JsonParser.parseString(raw).asJsonObject
        // Set equality, so a missing key and an extra key both fail.
        require(root.keySet() == GeminiSemanticClassifier.RESPONSE_FIELDS)
        val relatedness = root.get("semanticRelatedness").asDouble
        val contextFit = root.get("contextFit").asDouble
        require(relatedness in 0.0..1.0 && contextFit in 0.0..1.0)
        val ordinaryAssociation = root.getAsJsonPrimitive("ordinaryAssociation")
        // A quoted "true" or a number fails here.
        require(ordinaryAssociation.isBoolean)
        val text = root.get("explanation").asString
        require(text in GeminiSemanticClassifier.EXPLANATION_OPTIONS)
        // normalize runs only after the text is known to be an allowed option.
        SemanticResponse(relatedness, contextFit, ordinaryAssociation.asBoolean, explanation.normalize(text))
    } catch (_: RuntimeException) {
        null
    }
}
