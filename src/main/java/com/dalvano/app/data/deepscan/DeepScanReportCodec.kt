/*
 * Converts stored Deep Scan report content and provider classifications to and from JSON strings.
 * Encoding writes every field, putting an explicit JSON null where an optional value is missing,
 * so the key is still present. Decoding uses org.json's throwing getters inside runCatching, so a
 * missing key, a wrong type, an unknown kind or an unknown expectedness key ends in null rather
 * than an exception reaching the caller. Findings are stored flat, with their metrics beside the
 * text fields.
 */
package com.dalvano.app.data.deepscan

import com.dalvano.app.core.analysis.deepscan.DeepScanCandidateClassification
import com.dalvano.app.core.analysis.deepscan.DeepScanClassificationSet
import com.dalvano.app.core.analysis.deepscan.DeepScanFinding
import com.dalvano.app.core.analysis.deepscan.DeepScanFindingKind
import com.dalvano.app.core.analysis.deepscan.DeepScanFindingMetrics
import com.dalvano.app.core.analysis.deepscan.DeepScanReportContent
import com.dalvano.app.core.analysis.semantic.Expectedness

import org.json.JSONArray
import org.json.JSONObject

/**
 * The stored JSON of report content (deep_scan_report_v1) and of the provider classification.
 * Decoding returns null for anything that is not exactly what encoding writes.
 */
class DeepScanReportCodec {
    /**
     * A missing topDiscoveryCandidateId is written as JSONObject.NULL, because putting a Kotlin
     * null would drop the key.
     */
    fun encode(content: DeepScanReportContent): String = JSONObject()
        .put("title", content.title)
        .put("summary", content.summary)
        .put("findings", JSONArray(content.findings.map(::encodeFinding)))
        .put("topDiscoveryCandidateId", content.topDiscoveryCandidateId ?: JSONObject.NULL)
        .put("overallLimitations", JSONArray(content.overallLimitations))
        .toString()

    /**
     * Any exception from the parse or the getters, including those thrown while decoding a
     * finding, is caught here and turns the whole result into null.
     */
    fun decodeOrNull(json: String): DeepScanReportContent? = runCatching {
        val root = JSONObject(json)
        DeepScanReportContent(
            title = root.getString("title"),
            summary = root.getString("summary"),
            findings = root.getJSONArray("findings").objects().map(::decodeFinding),
            topDiscoveryCandidateId = if (root.isNull("topDiscoveryCandidateId")) null else root.getString("topDiscoveryCandidateId"),
            overallLimitations = root.getJSONArray("overallLimitations").strings(),
        )
    }.getOrNull()

    /**
     * Keeps the list order, which decodeClassificationOrNull reads back unchanged.
     */
    fun encodeClassification(set: DeepScanClassificationSet): String = JSONObject()
        .put("classifications", JSONArray(set.classifications.map { JSONObject().put("candidateId", it.candidateId).put("keep", it.keep) }))
        .toString()

    fun decodeClassificationOrNull(json: String): DeepScanClassificationSet? = runCatching {
        DeepScanClassificationSet(
            JSONObject(json).getJSONArray("classifications").objects().map {
                DeepScanCandidateClassification(it.getString("candidateId"), it.getBoolean("keep"))
            },
        )
    }.getOrNull()

    /**
     * with(finding.metrics) makes the bare metric names refer to the metrics object. kind is
     * stored by enum name but expectedness by its storageKey, and decodeFinding must read each the
     * same way.
     */
    private fun encodeFinding(finding: DeepScanFinding): JSONObject = with(finding.metrics) {
        JSONObject()
            .put("candidateId", finding.candidateId)
            .put("kind", finding.kind.name)
            .put("title", finding.title)
            .put("explanation", finding.explanation)
            .put("alternativeExplanation", finding.alternativeExplanation)
            .put("limitations", JSONArray(finding.limitations))
            .put("supportingEntryIds", JSONArray(finding.supportingEntryIds))
            .put("observedCount", observedCount)
            .put("sampleSize", sampleSize)
            .put("supportingEntryCount", supportingEntryCount)
            .put("percentage", percentage ?: JSONObject.NULL)
            .put("expectedCount", expectedCount ?: JSONObject.NULL)
            .put("lift", lift ?: JSONObject.NULL)
            .put("effectSize", effectSize ?: JSONObject.NULL)
            .put("connectionStrength", connectionStrength)
            .put("recurrenceSpanDays", recurrenceSpanDays ?: JSONObject.NULL)
            .put("firstOccurrenceEpochMs", firstOccurrenceEpochMs ?: JSONObject.NULL)
            .put("lastOccurrenceEpochMs", lastOccurrenceEpochMs ?: JSONObject.NULL)
            .put("expectedness", expectedness.storageKey)
    }

    /**
     * valueOf throws on an unknown kind name and single throws when no Expectedness has the stored
     * key. Both exceptions end up as null in decodeOrNull.
     */
    private fun decodeFinding(json: JSONObject): DeepScanFinding = DeepScanFinding(
        candidateId = json.getString("candidateId"),
        kind = DeepScanFindingKind.valueOf(json.getString("kind")),
        title = json.getString("title"),
        explanation = json.getString("explanation"),
        alternativeExplanation = json.getString("alternativeExplanation"),
        limitations = json.getJSONArray("limitations").strings(),
        metrics = DeepScanFindingMetrics(
            observedCount = json.getInt("observedCount"),
            sampleSize = json.getInt("sampleSize"),
            supportingEntryCount = json.getInt("supportingEntryCount"),
            percentage = json.doubleOrNull("percentage"),
            expectedCount = json.doubleOrNull("expectedCount"),
            lift = json.doubleOrNull("lift"),
            effectSize = json.doubleOrNull("effectSize"),
            connectionStrength = json.getInt("connectionStrength"),
            recurrenceSpanDays = if (json.isNull("recurrenceSpanDays")) null else json.getInt("recurrenceSpanDays"),
            firstOccurrenceEpochMs = if (json.isNull("firstOccurrenceEpochMs")) null else json.getLong("firstOccurrenceEpochMs"),
            lastOccurrenceEpochMs = if (json.isNull("lastOccurrenceEpochMs")) null else json.getLong("lastOccurrenceEpochMs"),
            expectedness = Expectedness.entries.single { it.storageKey == json.getString("expectedness") },
        ),
        supportingEntryIds = json.getJSONArray("supportingEntryIds").strings(),
    )

    private fun JSONObject.doubleOrNull(name: String): Double? = if (isNull(name)) null else getDouble(name)

    /**
     * JSONArray offers no Kotlin iteration, so both helpers map the indices 0 until length().
     */
    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)

    private fun JSONArray.strings(): List<String> = (0 until length()).map(::getString)
}
