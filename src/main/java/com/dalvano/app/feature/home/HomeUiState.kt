/*
 * Models the home screen as Loading, a detail-free Error, or Content holding the summary, recent
 * entries, greeting period and optional spotlight and deep-scan data.
 */
package com.dalvano.app.feature.home

import com.dalvano.app.core.analysis.GreetingPeriod
import com.dalvano.app.core.analysis.spotlight.DataSpotlightRecord
import com.dalvano.app.core.model.SynchronicityEntry
import com.dalvano.app.feature.analysis.DeepScanActionState
import com.dalvano.app.feature.analysis.DeepScanDialog

sealed interface HomeUiState {
    data object Loading : HomeUiState

    data object Error : HomeUiState

    /**
     * Only summary, recentEntries and greetingPeriod are required, and the rest have defaults: no
     * spotlight, service assumed available, deep scan Unavailable(null), and no dialog or message.
     */
    data class Content(
        val summary: HomeSummary,
        val recentEntries: List<SynchronicityEntry>,
        val greetingPeriod: GreetingPeriod,
        val displayName: String? = null,
        val geminiAnalyzedEntryIds: Set<String> = emptySet(),
        val dataSpotlight: DataSpotlightRecord? = null,
        val dataSpotlightServiceAvailable: Boolean = true,
        val deepScanAction: DeepScanActionState = DeepScanActionState.Unavailable(null),
        val deepScanDialog: DeepScanDialog? = null,
        val deepScanMessage: HomeDeepScanMessage? = null,
    ) : HomeUiState
}
