package com.dalvano.app.data.local

import androidx.room.Dao
import com.dalvano.app.data.local.entity.CommonOccurrenceAnalysisEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface CommonOccurrenceAnalysisDao {
    fun observeAll(): Flow<List<CommonOccurrenceAnalysisEntity>>

    fun observeByEntryId(entryId: String): Flow<CommonOccurrenceAnalysisEntity?>

    suspend fun getAll(): List<CommonOccurrenceAnalysisEntity>

    /** INSERT OR REPLACE: the table has no children, so replacing a row deletes nothing else. */
    suspend fun upsert(entity: CommonOccurrenceAnalysisEntity)

    /** Entries whose analysis used the semantic model. */
    fun observeSemanticModelEntryIds(): Flow<List<String>>
}
