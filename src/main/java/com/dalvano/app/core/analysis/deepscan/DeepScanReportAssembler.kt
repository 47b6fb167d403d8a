/*
 * Turns the ranked candidates, Gemini's optional classification and its optional narrative into
 * the stored report body. Candidates the classification drops are removed. Each kept candidate
 * becomes a finding with copied metrics, and its wording is looked up by candidate id, falling
 * back field by field to local text. With both inputs null, the whole report is local.
 */
package com.dalvano.app.core.analysis.deepscan

import java.util.Locale

/**
 * Builds report content from the kept candidates. Figures always come from the candidates; titles
 * and explanations come from Gemini's narrative where it names a candidate, else from local text.
 */
class DeepScanReportAssembler {
    fun assemble(
        candidates: List<DeepScanCandidate>,
        classification: DeepScanClassificationSet?,
        explanation: DeepScanExplanation?,
    ): DeepScanReportContent {
        // A null classification keeps every candidate, and so does a classification that does not
        // name one.
        val kept = candidates.filter { classification?.keeps(it.candidateId) ?: true }
        val findings = kept.map { candidate ->
            val text = explanation?.findings?.firstOrNull { it.candidateId == candidate.candidateId }
            DeepScanFinding(
                candidateId = candidate.candidateId,
                kind = candidate.kind,
                title = text?.title ?: localTitle(candidate),
                explanation = text?.explanation ?: localExplanation(candidate),
                alternativeExplanation = text?.alternativeExplanation.orEmpty(),
                limitations = text?.limitations.orEmpty(),
                metrics = candidate.metrics,
                supportingEntryIds = candidate.supportingEntryIds,
            )
        }
        // The model's first kept candidate leads; without one, the strongest local candidate.
        val top = classification?.classifications?.firstOrNull { it.keep && findings.any { finding -> finding.candidateId == it.candidateId } }
            ?.candidateId ?: findings.firstOrNull()?.candidateId
        // A present narrative supplies the title, summary and limitations as given, even when it
        // names no finding.
        return DeepScanReportContent(
            title = explanation?.title ?: "Deep Scan",
            summary = explanation?.summary ?: localSummary(findings),
            findings = findings,
            topDiscoveryCandidateId = top,
            overallLimitations = explanation?.overallLimitations ?: listOf(LOCAL_LIMITATION),
        )
    }

    private fun localTitle(candidate: DeepScanCandidate): String =
        "${candidate.label} (${candidate.kind.name.lowercase(Locale.ROOT).replace('_', ' ')})"

    private fun localExplanation(candidate: DeepScanCandidate): String = with(candidate.metrics) {
        // Example: 6 of 30 entries at lift 2.5 reads "Appears in 6 of 30 entries, 2.5 times an
        // even spread."; a missing lift prints 0.0.
        String.format(Locale.ROOT, "Appears in %d of %d entries, %.1f times an even spread.", observedCount, sampleSize, lift ?: 0.0)
    }

    private fun localSummary(findings: List<DeepScanFinding>): String =
        if (findings.isEmpty()) "No value recurs often enough to stand out." else "${findings.size} recurring values stand out."

    private companion object {
        const val LOCAL_LIMITATION = "Counts compare with an even spread; they do not show a cause."
    }
}
