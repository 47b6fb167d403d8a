/*
 * Checks that the semantic and spotlight response parsers return a result only for replies that
 * fit their rules, and null otherwise. Each semantic case edits one shared reply template, so a
 * single changed field decides whether the reply is accepted.
 */
package com.dalvano.app.data.semantic

import com.dalvano.app.core.analysis.spotlight.DataSpotlightContent
import com.dalvano.app.core.analysis.spotlight.DataSpotlightKind
import com.dalvano.app.core.analysis.spotlight.DataSpotlightRequest
import com.dalvano.app.data.spotlight.DataSpotlightResponseParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class CloudResponseParsersTest {
    /**
     * One related entry pointing at e2. It is spliced into the template's RELATED placeholder, and
     * its id must appear in the candidate set passed to parse.
     */
    private val related = """{"entryId":"e2","relationship":"SAME_THEME","confidence":"LOW","reasonCodes":[]}"""
    /**
     * A complete reply with upper-case enum values and one non-empty theme. RELATED sits inside
     * relatedEntries, so replacing it with an empty string leaves an empty array.
     */
    private val reply = """{"semanticSimilarity":"STRONG","matchSpecificity":"SPECIFIC","triggerSpecificity":"GENERIC",
        "languageCommonnessClass":"COMMON","baseRateClass":"RARE","themeBreadth":"NARROW","interpretationFlexibility":"LOW",
        "contextPredictability":"HIGH","exposureSources":["MEDIA"],"primingPotential":"MEDIUM","retrospectiveMatch":"NONE",
        "retrospectiveMatchConfidence":"HIGH","retrospectiveMatchReason":"Both name an owl.","canonicalThemes":["owls"],
        "relatedConcepts":[],"candidateExplanations":[{"category":"CHANCE","relevance":"HIGH","confidence":"MEDIUM",
        "reasonCodes":["SHARED_WORD"],"evidenceSummary":"Owls are common."}],"reasonCodes":[],"evidenceSummary":"Owl twice.",
        "analysisConfidence":"MEDIUM","conciseExplanation":"An owl in thought and at the window.","relatedEntries":[RELATED]}"""

    @Test
    fun semanticReplyMustMatchTheSchemaAndTheCandidates() {
        val parser = SemanticResponseParser()
        assertNotNull(parser.parse(reply.replace("RELATED", related), setOf("e2")))
        // The same reply fails once e2 is not among the candidates, so related entries are checked
        // against the ids the caller offers.
        assertNull(parser.parse(reply.replace("RELATED", related), setOf("e3")))
        // A lower-case strong is refused here, while the spotlight parser below accepts a
        // lower-case kind.
        assertNull(parser.parse(reply.replace("RELATED", "").replace("\"STRONG\"", "\"strong\""), emptySet()))
        // An empty canonicalThemes array is enough to reject an otherwise valid reply.
        assertNull(parser.parse(reply.replace("RELATED", "").replace("[\"owls\"]", "[]"), emptySet()))
        // Extra text after the closing brace makes the whole reply fail.
        assertNull(parser.parse(reply.replace("RELATED", "") + "{}", emptySet()))
    }

    @Test
    fun spotlightKindNeedsItsFieldAndTheWordInBothTexts() {
        val request = DataSpotlightRequest("e1", "Thought about an owl", "An owl flew by", null, "Garden", emptyList(), emptyList(), null, emptyList())
        val parser = DataSpotlightResponseParser()
        // The focus owl occurs in both request texts, so the lower-case kind maps to
        // EXACT_SHARED_WORD.
        assertEquals(DataSpotlightContent(DataSpotlightKind.EXACT_SHARED_WORD, "owl"), parser.parse("""{"kind":"exact_shared_word","focus":"owl"}""", request))
        // The word flew occurs only in the second text, so the exact-shared-word kind is refused.
        assertNull(parser.parse("""{"kind":"exact_shared_word","focus":"flew"}""", request))
        // A shared word does not rescue the place kind for this request, so the kind's own
        // requirement decides.
        assertNull(parser.parse("""{"kind":"place","focus":"owl"}""", request))
        assertNull(parser.parse("""{"kind":"people","focus":""}""", request))
    }
}
