/*
 * Produces the stored common-occurrence analysis of one entry. analyze gets four component scores
 * from injected functions, may replace the semantic one with the semantic model's answer, and
 * passes them to combine, which derives the score, classification, factors, information value and
 * confidence. rescore gives combine the first three components of a stored result together with a
 * new source exposure. The fingerprint and source history version are SHA-256 digests of the entry
 * fields the analysis reads and of the history's witness identities, sorted so that history order
 * does not matter.
 */
package com.dalvano.app.core.analysis.commonoccurrence

import com.dalvano.app.core.model.SynchronicityEntry
import com.dalvano.app.core.model.TimeGap
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Clock
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt

/**
 * Joins word commonness (of the matching text), opportunity, semantic dependence and source
 * exposure into one result. score = round(100 · Σ wᵢcᵢvᵢ / Σ wᵢcᵢ) over the available components
 * (value vᵢ, confidence cᵢ, weight wᵢ); analysisConfidence = Σ wᵢcᵢ / Σ wᵢ over all four. The
 * semantic model replaces the deterministic semantic component only when it is ready and answers.
 */
class CommonOccurrenceAnalyzer(
    private val config: CommonOccurrenceConfig,
    private val wordCommonness: (String) -> ComponentScore,
    private val opportunity: (SourceContext?, TimeGap?, List<ActivityOpportunity>) -> ComponentScore,
    private val semanticDependence: (String, String, SemanticContext) -> SemanticDependenceResult,
    private val sourceExposure: (String, SourceContext, List<ObservedSource>) -> ComponentScore,
    private val explanation: CommonOccurrenceExplanation,
    private val semanticClassifier: SemanticClassifier,
    private val clock: Clock,
) {
    /**
     * The source context is built once and feeds the semantic context, the opportunity score and
     * the source exposure; blank location and notes become null.
     */
    suspend fun analyze(entry: SynchronicityEntry, history: List<ObservedSource>): CommonOccurrenceResult {
        val source = entry.sourceContext()
        val context = SemanticContext(
            source = source,
            location = entry.location?.takeIf { it.isNotBlank() },
            description = entry.notes?.takeIf { it.isNotBlank() },
        )
        // The deterministic result is computed even when the model answers, because its activity
        // opportunities feed the opportunity score and its matched terms feed the explanation.
        val deterministic = semanticDependence(entry.triggerEvent, entry.matchingEvent, context)
        val model = modelOutcome(entry)
        // A model answer scores the larger of relatedness and context fit at confidence 0.9:
        // relatedness 0.4 and fit 0.7 give 0.7.
        val semantic = model?.let {
            ComponentScore(maxOf(it.response.semanticRelatedness, it.response.contextFit), MODEL_CONFIDENCE)
        } ?: deterministic.component
        return combine(
            entryId = entry.id,
            wordCommonness = wordCommonness(entry.matchingEvent),
            opportunity = opportunity(source, entry.timeGap, deterministic.activityOpportunities.toList()),
            semanticDependence = semantic,
            sourceExposure = sourceExposure(entry.id, source, history),
            explain = { classification, factors ->
                explanation.compose(classification, factors, deterministic.matchedTerms, model?.response?.explanation)
            },
            modelVersion = model?.modelVersion,
            fingerprint = commonOccurrenceFingerprint(entry),
            sourceHistoryVersion = sourceHistoryVersion(history),
        )
    }

    /**
     * The stored analysis with a new source exposure (the history changed, the entry did not). The
     * other components are kept; the explanation is kept unless the classification or factors change.
     */
    fun rescore(previous: CommonOccurrenceResult, sourceExposure: ComponentScore, sourceHistoryVersion: String): CommonOccurrenceResult =
        combine(
            entryId = previous.entryId,
            wordCommonness = previous.wordCommonness,
            opportunity = previous.opportunity,
            semanticDependence = previous.semanticDependence,
            sourceExposure = sourceExposure,
            explain = { classification, factors ->
                if (classification == previous.classification && factors == previous.factors) {
                    // When classification and factors are unchanged, the stored text is kept,
                    // model wording included.
                    previous.explanation
                } else {
                    // The result holds neither matched terms nor model text, so new text has only
                    // the classification and factor sentences.
                    explanation.compose(classification, factors, emptyList(), null)
                }
            },
            modelVersion = previous.modelVersion,
            fingerprint = previous.fingerprint,
            sourceHistoryVersion = sourceHistoryVersion,
        )

    private fun combine(
        entryId: String,
        wordCommonness: ComponentScore,
        opportunity: ComponentScore,
        semanticDependence: ComponentScore,
        sourceExposure: ComponentScore,
        explain: (CommonOccurrenceClassification, List<CommonOccurrenceFactor>) -> String,
        modelVersion: String?,
        fingerprint: String,
        sourceHistoryVersion: String,
    ): CommonOccurrenceResult {
        // Order matters: the indexes 0 to 3 below and the zip with thresholds depend on these
        // positions.
        val components = listOf(
            config.wordCommonnessWeight to wordCommonness,
            config.opportunityWeight to opportunity,
            config.semanticDependenceWeight to semanticDependence,
            config.sourceExposureWeight to sourceExposure,
        )
        val available = components.filter { (_, score) -> score.value != null }
        // Evidence is the weighted confidence of the available components; it is 0 when they all
        // have zero confidence, which also gives a null score.
        val evidence = available.sumOf { (weight, score) -> weight * score.confidence }
        // Worked example with the default weights 0.2, 0.3, 0.35 and 0.15: word 0.8 at confidence
        // 1, opportunity 0.6 at 0.5, no semantic value, exposure 0.4 at 1. Evidence is 0.2 + 0.15
        // + 0.15 = 0.5 and the weighted sum is 0.16 + 0.09 + 0.06 = 0.31, so the score is 62,
        // which is HIGH, the confidence is 0.5 / 1.0 = 0.5, and the factors are COMMON_WORD and
        // FREQUENT_OPPORTUNITY.
        val score = if (available.size < config.minimumAvailableComponents || evidence <= 0.0) {
            null
        } else {
            (100.0 * available.sumOf { (weight, component) -> weight * component.confidence * component.value!! } / evidence).roundToInt()
        }
        // Thresholds are checked from the highest down; the config requires veryHighScore ≥
        // highScore ≥ moderateScore, so each score falls in one band.
        val classification = when {
            score == null -> CommonOccurrenceClassification.INSUFFICIENT_CONTEXT
            score >= config.veryHighScore -> CommonOccurrenceClassification.VERY_HIGH
            score >= config.highScore -> CommonOccurrenceClassification.HIGH
            score >= config.moderateScore -> CommonOccurrenceClassification.MODERATE
            else -> CommonOccurrenceClassification.LIMITED
        }
        val thresholds = listOf(
            config.commonWordThreshold to CommonOccurrenceFactor.COMMON_WORD,
            config.frequentOpportunityThreshold to CommonOccurrenceFactor.FREQUENT_OPPORTUNITY,
            config.strongAssociationThreshold to CommonOccurrenceFactor.STRONG_NATURAL_ASSOCIATION,
            config.familiarWitnessThreshold to CommonOccurrenceFactor.FAMILIAR_WITNESS,
        )
        // A null value becomes -1.0, below every default threshold, so a missing component never
        // adds a factor; factors keep component order.
        val factors = components.zip(thresholds).mapNotNull { (component, threshold) ->
            threshold.second.takeIf { (component.second.value ?: -1.0) >= threshold.first }
        }
        // analysisConfidence divides by all four weights, not only those of the available
        // components, so missing components lower it.
        return CommonOccurrenceResult(
            entryId = entryId,
            commonOccurrenceScore = score,
            wordCommonness = components[0].second,
            opportunity = components[1].second,
            semanticDependence = components[2].second,
            sourceExposure = components[3].second,
            analysisConfidence = (evidence / components.sumOf { it.first }).coerceIn(0.0, 1.0),
            classification = classification,
            informationValue = when (classification) {
                // Information value runs opposite to commonness: the more everyday the
                // coincidence, the less it tells.
                CommonOccurrenceClassification.VERY_HIGH, CommonOccurrenceClassification.HIGH -> CommonOccurrenceInformationValue.LOW
                CommonOccurrenceClassification.MODERATE -> CommonOccurrenceInformationValue.MODERATE
                CommonOccurrenceClassification.LIMITED -> CommonOccurrenceInformationValue.HIGH
                CommonOccurrenceClassification.INSUFFICIENT_CONTEXT -> CommonOccurrenceInformationValue.UNKNOWN
            },
            explanation = explain(classification, factors),
            factors = factors,
            analyzerVersion = config.analyzerVersion,
            datasetVersion = config.datasetVersion,
            modelVersion = modelVersion,
            usedSemanticModel = modelVersion != null,
            fingerprint = fingerprint,
            sourceHistoryVersion = sourceHistoryVersion,
            analyzedAt = clock.instant(),
        )
    }

    /** Success of the semantic model, or null: not ready, blank text, a failure or an error all fall back. */
    private suspend fun modelOutcome(entry: SynchronicityEntry): SemanticOutcome.Success? {
        // When the service is not Ready, or when either event text is blank, the model is not
        // asked at all.
        if (semanticClassifier.serviceState.value != SemanticServiceState.Ready) return null
        if (entry.triggerEvent.isBlank() || entry.matchingEvent.isBlank()) return null
        return try {
            semanticClassifier.classify(SemanticRequest(entry.id, entry.triggerEvent, entry.matchingEvent))
                // Any outcome other than Success becomes null through the safe cast.
                as? SemanticOutcome.Success
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Other failures fall back to the deterministic semantic component.
            null
        }
    }

    private companion object {
        const val MODEL_CONFIDENCE = 0.9
    }
}

/** The entry's source, with a blank custom source as none. */
fun SynchronicityEntry.sourceContext(): SourceContext =
    SourceContext(source, customSource?.takeIf { it.isNotBlank() })

/** Digest of everything the analysis of one entry reads from it. */
fun commonOccurrenceFingerprint(entry: SynchronicityEntry): String = digest(
    listOf(
        entry.triggerEvent, entry.matchingEvent, entry.source.storageKey, entry.customSource.orEmpty(),
        entry.timeGap.category.storageKey, entry.timeGap.customDuration?.toMillis()?.toString().orEmpty(),
        entry.location.orEmpty(), entry.notes.orEmpty(),
    )
)

/** Digest of the witness identity of every entry of the history: any change there changes exposure. */
fun sourceHistoryVersion(history: List<ObservedSource>): String = digest(
    history.map { "${it.entryId}=${it.source.customSource.normalizedWitnessIdentity().orEmpty()}" }.sorted()
)

/**
 * Each part is prefixed with its UTF-8 byte length and a colon, so parts cannot run together:
 * ["ab", "c"] feeds 2:ab1:c, while ["a", "bc"] feeds 1:a2:bc. The digest is returned as 64
 * lower-case hex characters.
 */
private fun digest(parts: List<String>): String {
    val sha = MessageDigest.getInstance("SHA-256")
    parts.forEach { part ->
        val bytes = part.toByteArray(StandardCharsets.UTF_8)
        sha.update(bytes.size.toString().toByteArray(StandardCharsets.UTF_8))
        sha.update(':'.code.toByte())
        sha.update(bytes)
    }
    return sha.digest().joinToString("") { "%02x".format(it) }
}
