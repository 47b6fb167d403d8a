package com.dalvano.app.core.analysis.spotlight

import com.dalvano.app.core.analysis.semantic.SemanticServiceState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface DataSpotlightRepository {
    val serviceState: StateFlow<SemanticServiceState>

    /** The current spotlight, null with no entries; collecting it keeps the spotlight current. */
    fun observeSpotlight(): Flow<DataSpotlightRecord?>

    /** Generates the spotlight again when its input changed, or always when force is set. */
    suspend fun refresh(force: Boolean = false)
}
