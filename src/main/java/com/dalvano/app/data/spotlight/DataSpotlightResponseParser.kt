package com.dalvano.app.data.spotlight

import com.dalvano.app.core.analysis.spotlight.DataSpotlightContent
import com.dalvano.app.core.analysis.spotlight.DataSpotlightKind
import com.dalvano.app.core.analysis.spotlight.DataSpotlightRequest
import com.dalvano.app.data.semantic.SemanticResponseParser
import java.util.Locale

/**
 * Reads {"kind": ..., "focus": ...}: a known kind that the request's typed fields support, and a
 * focus that is empty, or for exact_shared_word one whole Latin-script word of both entry texts.
 */
class DataSpotlightResponseParser {
    fun parse(text: String, request: DataSpotlightRequest): DataSpotlightContent? = try {
        val root = SemanticResponseParser.readObject(text, setOf("kind", "focus"))
        val kind = DataSpotlightKind.fromStorageKey(root.get("kind").asString)
        val focus = root.get("focus").asString.trim()
        val valid = kind != null && kind.isSupportedBy(request) && if (kind == DataSpotlightKind.EXACT_SHARED_WORD) {
            LATIN_WORD.matches(focus) && focus.lowercase(Locale.ROOT).let { word ->
                word in words(request.triggerEvent) && word in words(request.matchingEvent)
            }
        } else {
            focus.isEmpty()
        }
        if (valid) DataSpotlightContent(kind!!, focus) else null
    } catch (_: RuntimeException) {
        null
    }

    private fun words(text: String): Set<String> =
        WORD.findAll(text).map { it.value.lowercase(Locale.ROOT) }.toSet()

    private companion object {
        val LATIN_WORD = Regex("\\p{IsLatin}+")
        val WORD = Regex("\\p{L}+")
    }
}
