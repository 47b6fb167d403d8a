/*
 * Turns a model's text reply into SemanticAnalysisContent or null. readObject parses strictly and
 * checks the exact top-level keys. Each field is then read through small helpers that require JSON
 * strings, exact enum names, inclusive array sizes and exact nested key sets. Any failed check
 * throws a runtime exception, which parse catches and maps to null. Callers therefore get either a
 * complete, bounded result or nothing.
 */
package com.dalvano.app.data.semantic

import com.dalvano.app.core.analysis.semantic.AnalysisConfidence
import com.dalvano.app.core.analysis.semantic.ExplanationCategory
import com.dalvano.app.core.analysis.semantic.ExposureSource
import com.dalvano.app.core.analysis.semantic.LanguageCommonnessClass
import com.dalvano.app.core.analysis.semantic.OrdinalLevel
import com.dalvano.app.core.analysis.semantic.ReasonCode
import com.dalvano.app.core.analysis.semantic.RelatedEntryRelationship
import com.dalvano.app.core.analysis.semantic.Relevance
import com.dalvano.app.core.analysis.semantic.RetrospectiveMatch
import com.dalvano.app.core.analysis.semantic.SemanticAnalysisContent
import com.dalvano.app.core.analysis.semantic.SemanticSimilarity
import com.dalvano.app.core.analysis.semantic.Specificity
import com.dalvano.app.core.analysis.semantic.ThemeBreadth
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.IOException
import java.io.StringReader

/**
 * Reads a semantic response strictly: one JSON object with exactly the schema's keys, known enum
 * names, array sizes within the schema's bounds, non-blank strings, and related entries only
 * among the candidates. Anything else gives null.
 */
class SemanticResponseParser {
    /**
     * candidateEntryIds are the ids sent as candidates. A related entry naming any other id
     * rejects the whole response, not just that item.
     */
    fun parse(text: String, candidateEntryIds: Set<String>): SemanticAnalysisContent? = try {
        // One missing or extra top-level key fails the parse.
        val root = readObject(text, RESPONSE_KEYS)
        SemanticAnalysisContent(
            semanticSimilarity = root.enum<SemanticSimilarity>("semanticSimilarity"),
            matchSpecificity = root.enum<Specificity>("matchSpecificity"),
            triggerSpecificity = root.enum<Specificity>("triggerSpecificity"),
            languageCommonnessClass = root.enum<LanguageCommonnessClass>("languageCommonnessClass"),
            baseRateClass = root.enum<LanguageCommonnessClass>("baseRateClass"),
            themeBreadth = root.enum<ThemeBreadth>("themeBreadth"),
            interpretationFlexibility = root.enum<OrdinalLevel>("interpretationFlexibility"),
            contextPredictability = root.enum<OrdinalLevel>("contextPredictability"),
            exposureSources = root.list("exposureSources", 0, 8) { it.enum<ExposureSource>() },
            primingPotential = root.enum<OrdinalLevel>("primingPotential"),
            retrospectiveMatch = root.enum<RetrospectiveMatch>("retrospectiveMatch"),
            retrospectiveMatchConfidence = root.enum<AnalysisConfidence>("retrospectiveMatchConfidence"),
            retrospectiveMatchReason = root.text("retrospectiveMatchReason"),
            canonicalThemes = root.list("canonicalThemes", 1, 5) { it.text() },
            relatedConcepts = root.list("relatedConcepts", 0, 8) { it.text() },
            candidateExplanations = root.list("candidateExplanations", 1, 5) { element ->
                val item = element.objectWith(EXPLANATION_KEYS)
                SemanticAnalysisContent.CandidateExplanation(
                    category = item.enum<ExplanationCategory>("category"),
                    relevance = item.enum<Relevance>("relevance"),
                    confidence = item.enum<AnalysisConfidence>("confidence"),
                    reasonCodes = item.list("reasonCodes", 0, 6) { it.enum<ReasonCode>() },
                    evidenceSummary = item.text("evidenceSummary"),
                )
            },
            reasonCodes = root.list("reasonCodes", 0, 10) { it.enum<ReasonCode>() },
            evidenceSummary = root.text("evidenceSummary"),
            analysisConfidence = root.enum<AnalysisConfidence>("analysisConfidence"),
            conciseExplanation = root.text("conciseExplanation"),
            relatedEntries = root.list("relatedEntries", 0, 12) { element ->
                val item = element.objectWith(RELATED_ENTRY_KEYS)
                // require throws IllegalArgumentException here, which is caught below like every
                // other check.
                SemanticAnalysisContent.RelatedEntry(
                    entryId = item.text("entryId").also { require(it in candidateEntryIds) },
                    relationship = item.enum<RelatedEntryRelationship>("relationship"),
                    confidence = item.enum<AnalysisConfidence>("confidence"),
                    reasonCodes = item.list("reasonCodes", 0, 6) { it.enum<ReasonCode>() },
                )
            },
        )
    } catch (_: RuntimeException) {
        // Catches Gson's JsonSyntaxException, the IllegalStateException from reading a value as
        // the wrong type, and require failures, since all are RuntimeExceptions.
        null
    }

    private inline fun <reified T : Enum<T>> JsonObject.enum(key: String): T = get(key).enum()

    /**
     * The trimmed string must equal a constant name exactly, case included, so the same name in
     * another case fails the parse.
     */
    private inline fun <reified T : Enum<T>> JsonElement.enum(): T = enumValueOf(text())

    private fun JsonObject.text(key: String): String = get(key).text()

    /**
     * Numbers, booleans, null, arrays and objects fail. After trimming, the string must have 1 to
     * 600 characters, so a blank string is rejected and surrounding whitespace doesn't count
     * toward the limit.
     */
    private fun JsonElement.text(): String {
        require(isJsonPrimitive && asJsonPrimitive.isString)
        return asString.trim().also { require(it.isNotEmpty() && it.length <= MAX_TEXT_LENGTH) }
    }

    /**
     * Bounds are inclusive: canonicalThemes accepts 1 to 5 items, so an empty array or six themes
     * fails. A value that is not an array throws from asJsonArray.
     */
    private fun <T> JsonObject.list(key: String, min: Int, max: Int, read: (JsonElement) -> T): List<T> {
        val array = get(key).asJsonArray
        require(array.size() in min..max)
        return array.map(read)
    }

    /**
     * Nested objects must also carry exactly the given keys, no more and no fewer.
     */
    private fun JsonElement.objectWith(keys: Set<String>): JsonObject =
        asJsonObject.also { require(it.keySet() == keys) }

    companion object {
        /**
         * Measured in UTF-16 characters after trimming.
         */
        private const val MAX_TEXT_LENGTH = 600

        private val RESPONSE_KEYS = setOf(
            "semanticSimilarity", "matchSpecificity", "triggerSpecificity", "languageCommonnessClass",
            "baseRateClass", "themeBreadth", "interpretationFlexibility", "contextPredictability",
            "exposureSources", "primingPotential", "retrospectiveMatch", "retrospectiveMatchConfidence",
            "retrospectiveMatchReason", "canonicalThemes", "relatedConcepts", "candidateExplanations",
            "reasonCodes", "evidenceSummary", "analysisConfidence", "conciseExplanation", "relatedEntries",
        )
        private val EXPLANATION_KEYS = setOf("category", "relevance", "confidence", "reasonCodes", "evidenceSummary")
        private val RELATED_ENTRY_KEYS = setOf("entryId", "relationship", "confidence", "reasonCodes")

        /** One JSON object with exactly these keys and nothing after it; throws otherwise. */
        internal fun readObject(text: String, keys: Set<String>): JsonObject {
            // Strict mode rejects lenient syntax such as comments, single-quoted strings and
            // unquoted names.
            val reader = JsonReader(StringReader(text)).apply { strictness = Strictness.STRICT }
            // A top-level array or primitive throws here.
            val root = JsonParser.parseReader(reader).asJsonObject
            // peek throws an IOException, not a RuntimeException, on malformed trailing text.
            val end = try { reader.peek() } catch (_: IOException) { null }
            // Anything after the object other than whitespace, such as prose or a second object,
            // leaves a token other than END_DOCUMENT, or null, and the check fails.
            require(end == JsonToken.END_DOCUMENT && root.keySet() == keys)
            return root
        }
    }
}
