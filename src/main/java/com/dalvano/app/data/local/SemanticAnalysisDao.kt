/*
 * Declares Room access to semantic_analyses, keyed by entry_id. The observe methods return Flows
 * that emit again when the table changes, the get methods return one snapshot, and multi-row
 * results are ordered by entry_id.
 */
package com.dalvano.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.dalvano.app.data.local.entity.SemanticAnalysisEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SemanticAnalysisDao {
    @Query("SELECT * FROM semantic_analyses WHERE entry_id = :entryId")
    fun observeByEntryId(entryId: String): Flow<SemanticAnalysisEntity?>

    @Query("SELECT * FROM semantic_analyses ORDER BY entry_id")
    fun observeAll(): Flow<List<SemanticAnalysisEntity>>

    @Query("SELECT * FROM semantic_analyses WHERE entry_id = :entryId")
    suspend fun getByEntryId(entryId: String): SemanticAnalysisEntity?

    @Query("SELECT * FROM semantic_analyses ORDER BY entry_id")
    suspend fun getAll(): List<SemanticAnalysisEntity>

    /**
     * REPLACE means a row with the same entry_id is overwritten in full, not merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: SemanticAnalysisEntity)
}
