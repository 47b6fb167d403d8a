/*
 * Checks the deep scan reply parsers against a set of known candidate ids.
 * parseDeepScanExplanation must decode JSON string escapes, including a surrogate pair.
 * parseDeepScanClassification must return null for an unknown or repeated candidate id, trailing
 * text, an unexpected field, a lone surrogate or a bad hex escape.
 */
package com.dalvano.app.data.deepscan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DeepScanResponseParserTest {
    private val ids = setOf("c1", "c2")

    @Test
    fun readsEscapesAndSurrogatePairsAndRejectsUnknownOrMalformedReplies() {
        val explanation = parseDeepScanExplanation(
            """{"title":"Caf\u00e9 \ud83d\ude00","summary":"a\nb","findings":[{"candidateId":"c2","title":"t",""" +
                """"explanation":"e","alternativeExplanation":"","limitations":[]}],"overallLimitations":["l"]}""",
            ids,
        )!!
        assertEquals("Café \uD83D\uDE00", explanation.title)
        assertEquals("a\nb", explanation.summary)
        // Only c2 is cited, and an empty alternativeExplanation and empty limitations list are
        // accepted.
        assertEquals(listOf("c2"), explanation.findings.map { it.candidateId })

        assertEquals(listOf(false), parseDeepScanClassification("""{"classifications":[{"candidateId":"c1","keep":false}]}""", ids)!!.classifications.map { it.keep })
        // Each bad reply is also passed as the assertion message, so a failing case names itself.
        listOf(
            """{"classifications":[{"candidateId":"c9","keep":true}]}""",
            """{"classifications":[{"candidateId":"c1","keep":true},{"candidateId":"c1","keep":false}]}""",
            """{"classifications":[]} trailing""",
            """{"classifications":[],"extra":1}""",
            """{"classifications":[{"candidateId":"\ud83d","keep":true}]}""",
            """{"classifications":[{"candidateId":"\u00g1","keep":true}]}""",
        ).forEach { assertNull(it, parseDeepScanClassification(it, ids)) }
    }
}
