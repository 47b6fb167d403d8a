package com.dalvano.app.core.analysis.commonoccurrence

import java.util.Locale

/** Word handling shared by word commonness and semantic dependence. */
internal object CommonOccurrenceText {
    private val WORD = Regex("[\\p{L}\\p{M}\\p{N}]+(?:'[\\p{L}\\p{M}]+)*")

    private val STOP_WORDS = setOf(
        "a", "about", "after", "again", "all", "am", "an", "and", "any", "are", "as", "at", "be", "been",
        "before", "but", "by", "can", "could", "did", "do", "does", "down", "for", "from", "had", "has",
        "have", "he", "her", "here", "him", "his", "how", "i", "if", "in", "into", "is", "it", "its",
        "just", "me", "my", "of", "on", "or", "our", "out", "over", "she", "so", "some", "than", "that",
        "the", "their", "them", "then", "there", "these", "they", "this", "those", "to", "up", "very",
        "was", "we", "were", "what", "when", "where", "which", "who", "will", "with", "would", "you", "your",
    )

    /** Lower-case content words of [text]; stop words, the "|" clause marker and punctuation give nothing. */
    fun contentTokens(text: String): List<String> =
        WORD.findAll(text.lowercase(Locale.ROOT).replace('’', '\''))
            .map { it.value }
            .filter { it !in STOP_WORDS }
            .toList()

    /** [term] first, then its inflectional base forms (plural, -ing, -ed, possessive, n't), distinct. */
    fun lookupCandidates(term: String): List<String> {
        val word = term.lowercase(Locale.ROOT).replace('’', '\'')
        val forms = linkedSetOf(word)
        val bare = when {
            word.endsWith("n't") -> word.dropLast(3)
            word.endsWith("'s") -> word.dropLast(2)
            else -> word
        }
        forms += bare
        if ('\'' in bare) forms += bare.substringBefore('\'')
        when {
            bare.endsWith("ies") -> forms += bare.dropLast(3) + "y"
            bare.endsWith("es") -> { forms += bare.dropLast(2); forms += bare.dropLast(1) }
            bare.endsWith("s") && !bare.endsWith("ss") -> forms += bare.dropLast(1)
            bare.endsWith("ing") -> stemForms(bare.dropLast(3), forms)
            bare.endsWith("ed") -> { stemForms(bare.dropLast(2), forms); forms += bare.dropLast(1) }
        }
        return forms.filter { it.length >= MINIMUM_FORM_LENGTH || it == word }
    }

    /** The stem itself, the stem with "e", and the stem without a doubled final consonant. */
    private fun stemForms(stem: String, forms: MutableSet<String>) {
        forms += stem
        forms += stem + "e"
        if (stem.length >= 2 && stem.last() == stem[stem.length - 2]) forms += stem.dropLast(1)
    }

    private const val MINIMUM_FORM_LENGTH = 2
}
