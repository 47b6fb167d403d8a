package com.dalvano.app.core.analysis.commonoccurrence

import java.io.IOException
import java.io.InputStream
import java.util.Locale

/** Word ranks by frequency; rank 1 is the most frequent word. */
class WordFrequencyLexicon private constructor(private val ranks: Map<String, Int>) {
    val size: Int get() = ranks.size

    fun rankOf(word: String): Int? = ranks[word.lowercase(Locale.ROOT)]

    companion object {
        /**
         * Reads UTF-8 `word<TAB>count` lines and closes [input]. Blank lines, `#` lines and lines
         * without a positive count are skipped; a repeated word keeps its larger count. Throws
         * IOException when no word is left.
         */
        fun fromAsset(input: InputStream): WordFrequencyLexicon {
            val counts = HashMap<String, Long>()
            input.bufferedReader(Charsets.UTF_8).use { reader ->
                reader.lineSequence().forEach { line ->
                    if (line.isBlank() || line.startsWith("#")) return@forEach
                    val tab = line.indexOf('\t')
                    if (tab < 0) return@forEach
                    val word = line.substring(0, tab).trim().lowercase(Locale.ROOT)
                    val count = line.substring(tab + 1).trim().toLongOrNull()
                    if (word.isEmpty() || count == null || count <= 0) return@forEach
                    counts.merge(word, count, ::maxOf)
                }
            }
            if (counts.isEmpty()) throw IOException("Word frequency asset holds no words")
            val ranks = HashMap<String, Int>(counts.size * 2)
            counts.entries.sortedWith(compareByDescending<Map.Entry<String, Long>> { it.value }.thenBy { it.key })
                .forEachIndexed { index, (word, _) -> ranks[word] = index + 1 }
            return WordFrequencyLexicon(ranks)
        }
    }
}
