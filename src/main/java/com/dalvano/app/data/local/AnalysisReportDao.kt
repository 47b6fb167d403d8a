package com.dalvano.app.data.local

import androidx.room.Dao
import com.dalvano.app.data.local.entity.AnalysisReportEntity
import kotlinx.coroutines.flow.Flow

/** Report rows, newest first. Rows are inserted once and then changed in place. */
@Dao
interface AnalysisReportDao {
    fun observeAll(): Flow<List<AnalysisReportEntity>>

    fun observe(reportId: String): Flow<AnalysisReportEntity?>

    suspend fun get(reportId: String): AnalysisReportEntity?

    suspend fun findByStatus(statusKey: String): List<AnalysisReportEntity>

    suspend fun insert(report: AnalysisReportEntity)

    /** Returns the number of rows changed, 0 when the report is missing. */
    suspend fun update(report: AnalysisReportEntity): Int
}
