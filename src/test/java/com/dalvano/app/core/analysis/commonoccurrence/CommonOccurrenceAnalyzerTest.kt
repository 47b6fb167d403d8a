/*
 * Builds a CommonOccurrenceAnalyzer from a tiny word list and the production config, with a
 * semantic classifier that always answers Unavailable. It checks that an everyday coincidence
 * rates high while a rare one rates LIMITED. Each component enters the analyzer as a function, so
 * the test wires in the real word, opportunity, dependence and exposure analysers, all built on
 * the same config.
 */
package com.dalvano.app.core.analysis.commonoccurrence

import com.dalvano.app.core.model.SynchronicityEntry
import com.dalvano.app.core.model.SynchronicitySource
import com.dalvano.app.core.model.TimeGap
import com.dalvano.app.core.model.TimeGapCategory
import java.io.ByteArrayInputStream
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CommonOccurrenceAnalyzerTest {
    private val at = Instant.parse("2026-01-05T10:00:00Z")

    private fun entry(id: String, trigger: String, matching: String, source: SynchronicitySource, gap: TimeGapCategory, witness: String?) =
        SynchronicityEntry(id = id, eventAt = at, eventZoneId = "UTC", createdAt = at, modifiedAt = at, triggerEvent = trigger,
            matchingEvent = matching, source = source, customSource = witness, timeGap = TimeGap(gap))

    @Test
    fun everydayCoincidenceIsCommonAndRareOneIsNot(): Unit = runBlocking {
        // closed turns true only if fromAsset closes the stream it was given.
        var closed = false
        // A comment line, food and ad with high counts, then w1 to w18 with counts 1 to 18.
        val asset = "# header\nfood\t900\nad\t800\n" + (1..18).joinToString("") { "w$it\t$it\n" }
        val lexicon = WordFrequencyLexicon.fromAsset(object : ByteArrayInputStream(asset.toByteArray()) {
            override fun close() { closed = true }
        })
        assertTrue(closed)
        // The header line is skipped: 2 + 18 = 20 words.
        assertEquals(20, lexicon.size)
        val config = CommonOccurrenceConfig.production
        val classifier = object : SemanticClassifier {
            override val modelVersion = "none"
            override val serviceState = MutableStateFlow<SemanticServiceState>(SemanticServiceState.Unavailable)
            override suspend fun classify(request: SemanticRequest): SemanticOutcome = SemanticOutcome.Unavailable
        }
        val wordAnalyzer = WordCommonnessAnalyzer(lexicon)
        val analyzer = CommonOccurrenceAnalyzer(
            config = config,
            wordCommonness = { text -> wordAnalyzer.analyze(text) },
            opportunity = OpportunityAnalyzer(config)::analyze,
            semanticDependence = SemanticDependenceAnalyzer(config)::analyze,
            sourceExposure = SourceExposureAnalyzer(config)::analyze,
            explanation = CommonOccurrenceExplanation(config.maximumExplanationLength),
            semanticClassifier = classifier,
            clock = Clock.fixed(at, ZoneOffset.UTC),
        )
        // Three of the six earlier sources carry the witness Phone, three carry distinct street
        // names.
        val history = (1..6).map { ObservedSource("h$it", SourceContext(SynchronicitySource.Other, if (it <= 3) "Phone" else "Street $it")) }

        // Common words food and ad, a gap of several minutes, and the witness phone, which differs
        // from Phone only in case.
        val everyday = analyzer.analyze(
            entry("common", "I felt hungry", "an ad for food", SynchronicitySource.Internet, TimeGapCategory.SeveralMinutes, "phone"), history)
        assertTrue(everyday.classification.name, everyday.classification in setOf(CommonOccurrenceClassification.VERY_HIGH, CommonOccurrenceClassification.HIGH))
        // Every factor the enum defines must be reported for the everyday entry, in declaration
        // order.
        assertEquals(CommonOccurrenceFactor.entries, everyday.factors)
        // Four components count as available even though the classifier is Unavailable.
        assertEquals(4, everyday.availableComponentCount)

        // Unlisted words, a Book source, a sub-second gap and no witness.
        val rare = analyzer.analyze(
            entry("rare", "Zebulon the purple giraffe", "a painting of Zebulon", SynchronicitySource.Book, TimeGapCategory.UnderOneSecond, null), history)
        assertEquals(CommonOccurrenceClassification.LIMITED, rare.classification)
        assertEquals(emptyList<CommonOccurrenceFactor>(), rare.factors)
        // Even with no factors, the explanation is non-blank and fits the configured maximum.
        assertTrue(rare.explanation.isNotBlank() && rare.explanation.length <= config.maximumExplanationLength)
    }
}
