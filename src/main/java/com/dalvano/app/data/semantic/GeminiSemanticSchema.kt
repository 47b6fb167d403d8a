/*
 * Builds, on first access, the structured-output schema for a Gemini semantic-analysis response
 * and a text instruction that lists the allowed enum values. The schema types every enum-backed
 * field as a plain string and bounds only array lengths. The actual enum names reach the model
 * only through the instruction, which pairs field paths with enum types and enum types with their
 * constant names. Both properties are kept in step by hand: a field added to the schema, or an
 * enum type it uses, needs a matching entry in the mapping and vocabulary lists.
 */
package com.dalvano.app.data.semantic

import com.google.firebase.ai.type.Schema
import com.dalvano.app.core.analysis.semantic.AnalysisConfidence
import com.dalvano.app.core.analysis.semantic.ExplanationCategory
import com.dalvano.app.core.analysis.semantic.ExposureSource
import com.dalvano.app.core.analysis.semantic.LanguageCommonnessClass
import com.dalvano.app.core.analysis.semantic.OrdinalLevel
import com.dalvano.app.core.analysis.semantic.ReasonCode
import com.dalvano.app.core.analysis.semantic.RelatedEntryRelationship
import com.dalvano.app.core.analysis.semantic.Relevance
import com.dalvano.app.core.analysis.semantic.RetrospectiveMatch
import com.dalvano.app.core.analysis.semantic.SemanticSimilarity
import com.dalvano.app.core.analysis.semantic.Specificity
import com.dalvano.app.core.analysis.semantic.ThemeBreadth

/**
 * Stateless apart from the two lazily built values, so callers can read either property in any
 * order.
 */
internal object GeminiSemanticSchema {
    /**
     * Default `lazy` is synchronized, so the schema tree is built once even if several threads
     * read it first at the same time.
     */
    val response: Schema by lazy {
        // `linkedMapOf` keeps keys in the listed order. Array bounds differ by field.
        // `canonicalThemes` and `candidateExplanations` require 1 to 5 items. The other arrays set
        // only a maximum, so they may be empty. Top-level `reasonCodes` allows 10 items, while the
        // nested ones allow 6.
        Schema.obj(
            linkedMapOf(
                "semanticSimilarity" to enumSchema<SemanticSimilarity>(),
                "matchSpecificity" to enumSchema<Specificity>(),
                "triggerSpecificity" to enumSchema<Specificity>(),
                "languageCommonnessClass" to enumSchema<LanguageCommonnessClass>(),
                "baseRateClass" to enumSchema<LanguageCommonnessClass>(),
                "themeBreadth" to enumSchema<ThemeBreadth>(),
                "interpretationFlexibility" to enumSchema<OrdinalLevel>(),
                "contextPredictability" to enumSchema<OrdinalLevel>(),
                "exposureSources" to Schema.array(enumSchema<ExposureSource>(), maxItems = 8),
                "primingPotential" to enumSchema<OrdinalLevel>(),
                "retrospectiveMatch" to enumSchema<RetrospectiveMatch>(),
                "retrospectiveMatchConfidence" to enumSchema<AnalysisConfidence>(),
                "retrospectiveMatchReason" to Schema.str(),
                "canonicalThemes" to Schema.array(Schema.str(), minItems = 1, maxItems = 5),
                "relatedConcepts" to Schema.array(Schema.str(), maxItems = 8),
                "candidateExplanations" to Schema.array(
                    Schema.obj(
                        linkedMapOf(
                            "category" to enumSchema<ExplanationCategory>(),
                            "relevance" to enumSchema<Relevance>(),
                            "confidence" to enumSchema<AnalysisConfidence>(),
                            "reasonCodes" to Schema.array(enumSchema<ReasonCode>(), maxItems = 6),
                            "evidenceSummary" to Schema.str(),
                        ),
                    ),
                    minItems = 1,
                    maxItems = 5,
                ),
                "reasonCodes" to Schema.array(enumSchema<ReasonCode>(), maxItems = 10),
                "evidenceSummary" to Schema.str(),
                "analysisConfidence" to enumSchema<AnalysisConfidence>(),
                "conciseExplanation" to Schema.str(),
                "relatedEntries" to Schema.array(
                    Schema.obj(
                        linkedMapOf(
                            "entryId" to Schema.str(),
                            "relationship" to enumSchema<RelatedEntryRelationship>(),
                            "confidence" to enumSchema<AnalysisConfidence>(),
                            "reasonCodes" to Schema.array(enumSchema<ReasonCode>(), maxItems = 6),
                        ),
                    ),
                    maxItems = 12,
                ),
            ),
        )
    }

    /**
     * The result reads "Use only these uppercase enum values. Field mappings:
     * semanticSimilarity:SemanticSimilarity; ... Allowed values: SemanticSimilarity=...; ...". It
     * is the only place the enum restriction is stated, because `enumSchema` emits an
     * unconstrained string.
     */
    val outputVocabularyInstruction: String by lazy {
        // Each entry is a comma-separated list of field paths, a colon, and an enum type name. A
        // trailing `[]` marks array elements, and `[].field` names a field inside each object of
        // an array. The type names must match the `name` arguments given in `vocabulary` below.
        val mapping = listOf(
            "semanticSimilarity:SemanticSimilarity",
            "matchSpecificity,triggerSpecificity:Specificity",
            "languageCommonnessClass,baseRateClass:LanguageCommonnessClass",
            "themeBreadth:ThemeBreadth",
            "interpretationFlexibility,contextPredictability,primingPotential:OrdinalLevel",
            "exposureSources[]:ExposureSource",
            "retrospectiveMatch:RetrospectiveMatch",
            "retrospectiveMatchConfidence,analysisConfidence,candidateExplanations[].confidence,relatedEntries[].confidence:AnalysisConfidence",
            "candidateExplanations[].category:ExplanationCategory",
            "candidateExplanations[].relevance:Relevance",
            "candidateExplanations[].reasonCodes[],reasonCodes[],relatedEntries[].reasonCodes[]:ReasonCode",
            "relatedEntries[].relationship:RelatedEntryRelationship",
        ).joinToString("; ")
        // The type names are literal strings rather than taken from the class, so renaming an enum
        // class leaves them unchanged. Order here is independent of `mapping`.
        val vocabulary = listOf(
            enumVocabulary<SemanticSimilarity>("SemanticSimilarity"),
            enumVocabulary<Specificity>("Specificity"),
            enumVocabulary<LanguageCommonnessClass>("LanguageCommonnessClass"),
            enumVocabulary<ThemeBreadth>("ThemeBreadth"),
            enumVocabulary<OrdinalLevel>("OrdinalLevel"),
            enumVocabulary<RetrospectiveMatch>("RetrospectiveMatch"),
            enumVocabulary<AnalysisConfidence>("AnalysisConfidence"),
            enumVocabulary<Relevance>("Relevance"),
            enumVocabulary<ExposureSource>("ExposureSource"),
            enumVocabulary<ExplanationCategory>("ExplanationCategory"),
            enumVocabulary<ReasonCode>("ReasonCode"),
            enumVocabulary<RelatedEntryRelationship>("RelatedEntryRelationship"),
        ).joinToString("; ")
        "Use only these uppercase enum values. Field mappings: $mapping. Allowed values: $vocabulary."
    }

    // Enum-valued fields are plain strings; the type parameter only marks which enum the field carries.
    private inline fun <reified T : Enum<T>> enumSchema(): Schema = Schema.str()

    /**
     * Joins constant `name`s in declaration order, ignoring any `toString` override. For example,
     * an enum with constants LOW and HIGH and name "OrdinalLevel" yields "OrdinalLevel=LOW|HIGH".
     * An enum with no constants yields just "OrdinalLevel=".
     */
    private inline fun <reified T : Enum<T>> enumVocabulary(name: String): String =
        "$name=" + enumValues<T>().joinToString("|") { it.name }
}
