package com.dalvano.app.core.analysis.commonoccurrence

import kotlin.math.ln

/**
 * How common the content words of a text are: per word 1 − ln(rank) / ln(size + 1) over its best
 * lookup form (0 when unknown), averaged; confidence grows with the share of words found.
 */
class WordCommonnessAnalyzer(private val lexicon: WordFrequencyLexicon) {
    fun analyze(text: String): ComponentScore {
        val tokens = CommonOccurrenceText.contentTokens(text)
        if (tokens.isEmpty()) return ComponentScore.unavailable
        val scale = ln(lexicon.size + 1.0)
        var found = 0
        val total = tokens.sumOf { token ->
            val rank = CommonOccurrenceText.lookupCandidates(token).mapNotNull(lexicon::rankOf).minOrNull()
            if (rank == null) {
                0.0
            } else {
                found += 1
                (1.0 - ln(rank.toDouble()) / scale).coerceIn(0.0, 1.0)
            }
        }
        return ComponentScore(total / tokens.size, 0.5 + 0.5 * found / tokens.size)
    }
}
