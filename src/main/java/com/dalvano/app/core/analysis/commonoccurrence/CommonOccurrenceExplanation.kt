/*
 * Builds the explanation text for a common-occurrence result. It starts with one classification
 * sentence, followed by either the semantic model's text or one sentence per factor and then the
 * linked term pairs. The parts are joined by spaces and passed through normalize, so the whole
 * text stays within maximumLength.
 */
package com.dalvano.app.core.analysis.commonoccurrence

/** Plain-English explanation of a common-occurrence result, at most [maximumLength] characters. */
class CommonOccurrenceExplanation(private val maximumLength: Int = 240) {
    init {
        // A minimum of 2 leaves at least one character before the ellipsis when normalize cuts.
        require(maximumLength > 1) { "Explanation length must allow text" }
    }

    fun compose(
        classification: CommonOccurrenceClassification,
        factors: List<CommonOccurrenceFactor>,
        matchedTerms: List<SemanticTermMatch>,
        modelExplanation: String?,
    ): String {
        val parts = buildList {
            add(
                when (classification) {
                    CommonOccurrenceClassification.VERY_HIGH -> "Coincidences like this happen very often in everyday life."
                    CommonOccurrenceClassification.HIGH -> "Coincidences like this are fairly common in everyday life."
                    CommonOccurrenceClassification.MODERATE -> "Everyday circumstances explain part of this coincidence."
                    CommonOccurrenceClassification.LIMITED -> "Everyday circumstances explain little of this coincidence."
                    CommonOccurrenceClassification.INSUFFICIENT_CONTEXT ->
                        "There is not enough context to judge how ordinary this coincidence is."
                }
            )
            // Non-blank model text replaces both the factor sentences and the linked terms; it is
            // cut to the limit on its own before the final join.
            val model = normalize(modelExplanation)
            if (model != null) {
                add(model)
            } else {
                factors.forEach { factor ->
                    add(
                        when (factor) {
                            CommonOccurrenceFactor.COMMON_WORD -> "The matching event contains common language."
                            CommonOccurrenceFactor.FREQUENT_OPPORTUNITY -> "The source offers frequent chances to meet it."
                            CommonOccurrenceFactor.STRONG_NATURAL_ASSOCIATION -> "The two events are naturally related."
                            CommonOccurrenceFactor.FAMILIAR_WITNESS -> "This witness appears often in your entries."
                        }
                    )
                }
                if (matchedTerms.isNotEmpty()) {
                    add("Linked terms: " + matchedTerms.joinToString(", ") { "${it.triggerTerm} and ${it.matchingTerm}" } + ".")
                }
            }
        }
        // Never null here, since the classification sentence is never blank.
        return requireNotNull(normalize(parts.joinToString(" ")))
    }

    /** Trimmed, whitespace collapsed, cut to the maximum length; null when blank. */
    fun normalize(text: String?): String? {
        val clean = text?.trim()?.replace(WHITESPACE, " ")?.takeIf { it.isNotEmpty() } ?: return null
        // Cutting keeps maximumLength - 1 characters, trims trailing spaces and adds one ellipsis:
        // with a maximum of 10, "quiet morning walk" becomes "quiet mor…".
        return if (clean.length <= maximumLength) clean else clean.take(maximumLength - 1).trimEnd() + "…"
    }

    private companion object {
        /**
         * Matches runs of any whitespace, tabs and newlines included.
         */
        val WHITESPACE = Regex("\\s+")
    }
}
