/*
 * Declares the structured-output schemas for the two Deep Scan model calls. Classification is an
 * object holding up to 12 candidateId and keep pairs. Explanation has a title, a summary, up to 12
 * findings with up to 3 limitations each, and up to 5 overall limitations.
 */
package com.dalvano.app.data.deepscan

import com.google.firebase.ai.type.Schema

/** Response schemas of the two Deep Scan calls; the parser in DeepScanResponseParser.kt checks the same shapes. */
internal object DeepScanGeminiSchema {
    val classification: Schema = Schema.obj(
        mapOf(
            "classifications" to Schema.array(
                Schema.obj(mapOf("candidateId" to Schema.str(), "keep" to Schema.boolean())),
                maxItems = 12,
            ),
        ),
    )

    /**
     * These top-level keys must match the EXPLANATION key set in DeepScanResponseParser.kt,
     * because replies carrying any other key set are rejected.
     */
    val explanation: Schema = Schema.obj(
        mapOf(
            "title" to Schema.str(),
            "summary" to Schema.str(),
            "findings" to Schema.array(
                Schema.obj(
                    mapOf(
                        "candidateId" to Schema.str(),
                        "title" to Schema.str(),
                        "explanation" to Schema.str(),
                        "alternativeExplanation" to Schema.str(),
                        "limitations" to Schema.array(Schema.str(), maxItems = 3),
                    ),
                ),
                maxItems = 12,
            ),
            "overallLimitations" to Schema.array(Schema.str(), maxItems = 5),
        ),
    )
}
