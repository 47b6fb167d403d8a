/*
 * Shows the evidence for one pattern. EvidenceRoute builds a factory for the pattern and gets the
 * EvidenceViewModel from it. It collects the ViewModel's state while the lifecycle is at least
 * STARTED and passes that state, with the back, retry and entry-open callbacks, to EvidenceScreen.
 * EvidenceEntryItem draws one supporting entry as a clickable card that reports the entry's id.
 */
package com.dalvano.app.feature.insights

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalvano.app.core.analysis.patterns.Insight
import com.dalvano.app.core.designsystem.component.SyncPointCard
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles
import com.dalvano.app.core.model.SynchronicityEntry
import com.dalvano.app.di.AppContainer
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

@Composable
fun EvidenceRoute(
    appContainer: AppContainer,
    patternId: String,
    onNavigateBack: () -> Unit,
    onOpenEntry: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on appContainer and patternId, so the factory is created once per pair and not on
    // every recomposition. The same holds for the observeAllForAnalysis() flow it is given.
    val factory = remember(appContainer, patternId) {
        EvidenceViewModelFactory(
            appContainer.patternsAnalysisRepository,
            appContainer.entryRepository.observeAllForAnalysis(),
            patternId,
        )
    }
    val viewModel: EvidenceViewModel = viewModel(factory = factory)
    // Collection stops below STARTED, which lets the WhileSubscribed sharing in the ViewModel stop
    // its upstream after its timeout.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    EvidenceScreen(state, onNavigateBack, viewModel::retry, onOpenEntry, modifier)
}

/** One supporting entry: its two events and when it happened, in the entry's own zone. */
@Composable
internal fun EvidenceEntryItem(
    entry: SynchronicityEntry,
    insight: Insight,
    locale: Locale,
    dimensions: SyncPointDimensions,
    onEntrySelected: (String) -> Unit,
) {
    val formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(locale)
    // The whole card is the click target and is announced as a button.
    SyncPointCard(
        modifier = Modifier.fillMaxWidth().clickable(role = Role.Button) { onEntrySelected(entry.id) },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xs)) {
            Text(entry.triggerEvent, color = SyncPointColors.textPrimary, style = SyncPointTextStyles.cardTitle)
            Text(entry.matchingEvent, color = SyncPointColors.textSecondary, style = SyncPointTextStyles.body)
            // Shows the wall-clock time in the zone stored with the entry, not the device zone: an
            // eventAt of 12:00 UTC with zone Asia/Tokyo prints as 21:00.
            Text(
                formatter.format(entry.eventAt.atZone(ZoneId.of(entry.eventZoneId))),
                color = SyncPointColors.textMuted,
                style = SyncPointTextStyles.caption,
            )
        }
    }
}
