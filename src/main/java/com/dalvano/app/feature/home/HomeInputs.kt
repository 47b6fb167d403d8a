/*
 * Gathers recent and analysis entries, a nullable display name, and a set of semantic-model entry
 * IDs.
 */
package com.dalvano.app.feature.home

import com.dalvano.app.core.model.SynchronicityEntry

internal data class HomeInputs(
    val recentEntries: List<SynchronicityEntry>,
    val analysisEntries: List<SynchronicityEntry>,
    val displayName: String?,
    val semanticModelEntryIds: Set<String>,
)
