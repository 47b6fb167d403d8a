package com.dalvano.app.data.local

import androidx.room.Dao
import com.dalvano.app.data.local.entity.AnalysisDiscoveryCheckpointEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface AnalysisCheckpointDao {
    /** Oldest discovery first, ties by pattern id. */
    fun observeAll(): Flow<List<AnalysisDiscoveryCheckpointEntity>>

    suspend fun getAll(): List<AnalysisDiscoveryCheckpointEntity>

    /** INSERT OR IGNORE: a checkpoint is frozen history and is never overwritten; -1 for ignored rows. */
    suspend fun insertIfAbsent(checkpoints: List<AnalysisDiscoveryCheckpointEntity>): List<Long>
}
