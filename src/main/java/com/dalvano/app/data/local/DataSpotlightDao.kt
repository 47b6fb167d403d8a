/*
 * Declares reads of the data_spotlights row selected by singletonId, both as a Flow and as a
 * one-shot suspend call, together with an upsert that replaces the row.
 */
package com.dalvano.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.dalvano.app.data.local.entity.DataSpotlightEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DataSpotlightDao {
    /**
     * Emits null while no such row exists.
     */
    @Query("SELECT * FROM data_spotlights WHERE singleton_id = :singletonId")
    fun observe(singletonId: Int): Flow<DataSpotlightEntity?>

    @Query("SELECT * FROM data_spotlights WHERE singleton_id = :singletonId")
    suspend fun get(singletonId: Int): DataSpotlightEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: DataSpotlightEntity)
}
