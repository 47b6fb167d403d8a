/*
 * The stats screen state: loading, failed, or a dashboard ready to show.
 */
package com.dalvano.app.feature.stats

sealed interface StatsUiState {
    data object Loading : StatsUiState
    data object Error : StatsUiState
    data class Content(val dashboard: StatsDashboard) : StatsUiState
}
