/*
 * Connects the stats screen to app-wide dependencies by building the semantic-entry and
 * calendar-refresh flows and passing them, with the repository and analyzer, to a ViewModel
 * factory. The screen then renders the ViewModel's state. Each flow and the factory are remembered
 * against their inputs, so recomposition reuses them.
 */
package com.dalvano.app.feature.stats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalvano.app.core.analysis.calendarRefreshFlow
import com.dalvano.app.core.analysis.nextStatsCalendarBoundary
import com.dalvano.app.di.AppContainer

@Composable
fun StatsRoute(
    appContainer: AppContainer,
    modifier: Modifier = Modifier,
) {
    val repository = appContainer.entryRepository
    val analyzer = appContainer.analyzer
    val commonOccurrenceAnalysisRepository = appContainer.commonOccurrenceAnalysisRepository
    // Keeping this flow instance stable also keeps the factory key below stable.
    val semanticModelEntryIds = remember(commonOccurrenceAnalysisRepository) {
        commonOccurrenceAnalysisRepository.observeSemanticModelEntryIds()
    }
    val calendarRefreshes = remember(
        appContainer.clock,
        appContainer.currentZoneProvider,
        appContainer.localeProvider,
    ) {
        // Uses the stats boundary function to choose the next refresh point from clock, zone and
        // locale; rebuilt only when one of the three keyed providers changes.
        calendarRefreshFlow(
            clock = appContainer.clock,
            zoneProvider = appContainer.currentZoneProvider,
            localeProvider = appContainer.localeProvider,
            nextBoundary = ::nextStatsCalendarBoundary,
            observedCalendarChanges = appContainer.calendarChanges,
        )
    }
    val factory = remember(
        repository,
        analyzer,
        calendarRefreshes,
        semanticModelEntryIds,
    ) {
        StatsViewModelFactory(
            repository = repository,
            analyzer = analyzer,
            calendarRefreshes = calendarRefreshes,
            semanticModelEntryIds = semanticModelEntryIds,
        )
    }
    // The factory is used only when no StatsViewModel exists yet for this owner; a later factory
    // instance does not replace it.
    val viewModel: StatsViewModel = viewModel(factory = factory)
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // Refreshes on each resume, so data stays current after returning to the screen.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.refresh()
    }

    StatsScreen(
        state = uiState,
        onRetry = viewModel::retry,
        modifier = modifier,
    )
}
