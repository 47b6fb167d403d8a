package com.dalvano.app.core.analysis.commonoccurrence

import kotlinx.coroutines.flow.Flow

interface CommonOccurrenceAnalysisRepository {
    /** Ids of entries whose analysis used the semantic model; emits at once. */
    fun observeSemanticModelEntryIds(): Flow<Set<String>>

    /** Pattern-support weights from the stored analyses; emits at once, neutral without rows. */
    fun observeCandidateWeights(): Flow<CommonOccurrenceCandidateWeights>

    fun observeEntryState(entryId: String): Flow<EntryCommonOccurrenceState>

    /** Analyses the entry again. */
    suspend fun retry(entryId: String)

    /** Null below the minimum number of analysed recent entries. */
    fun observeEverydayExposureSummary(): Flow<EverydayExposureSummary?>
}
