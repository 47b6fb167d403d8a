/*
 * Reads and writes discovery checkpoint rows in analysis_discovery_checkpoints through Room's
 * SQLite driver API. One insert adapter, built once in init, turns each entity into an INSERT OR
 * IGNORE with thirteen bound columns. observeAll and getAll run the same ordered SELECT and share
 * readAll to turn rows into entities. observeAll re-runs whenever Room reports a change to that
 * table, while getAll reads once.
 */
package com.dalvano.app.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.dalvano.app.data.local.entity.AnalysisDiscoveryCheckpointEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/** Written by hand in Room's generated style; no annotation processor runs in this build. */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL", "UNUSED")
public class AnalysisCheckpointDao_Impl(
  __db: RoomDatabase,
) : AnalysisCheckpointDao {
  private val __db: RoomDatabase

  /**
   * Built once and reused for every insertIfAbsent call. Its createQuery column list and its bind
   * positions must stay in the same order.
   */
  private val __insertAdapterOfAnalysisDiscoveryCheckpointEntity: EntityInsertAdapter<AnalysisDiscoveryCheckpointEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfAnalysisDiscoveryCheckpointEntity = object : EntityInsertAdapter<AnalysisDiscoveryCheckpointEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `analysis_discovery_checkpoints` (`pattern_id`,`pattern_key`,`pattern_type_key`,`discovered_at_epoch_ms`,`training_entry_count`,`source_version`,`observed_count`,`expected_count`,`lift`,`effect_size`,`adjusted_probability`,`robustness_score`,`recurrence_span_days`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder numbers follow the column list in createQuery, from 1 for pattern_id to 13 for
      // recurrence_span_days. Int counts are widened to Long for binding.
      protected override fun bind(statement: SQLiteStatement, entity: AnalysisDiscoveryCheckpointEntity) {
        statement.bindText(1, entity.patternId)
        statement.bindText(2, entity.patternKey)
        statement.bindText(3, entity.patternTypeKey)
        statement.bindLong(4, entity.discoveredAtEpochMs)
        statement.bindLong(5, entity.trainingEntryCount.toLong())
        statement.bindText(6, entity.sourceVersion)
        statement.bindLong(7, entity.observedCount.toLong())
        statement.bindDouble(8, entity.expectedCount)
        statement.bindDouble(9, entity.lift)
        statement.bindDouble(10, entity.effectSize)
        statement.bindDouble(11, entity.adjustedProbability)
        // robustness_score is the only nullable value bound here, so a null score is stored as SQL
        // NULL rather than as a number.
        val _tmpRobustnessScore: Double? = entity.robustnessScore
        if (_tmpRobustnessScore == null) {
          statement.bindNull(12)
        } else {
          statement.bindDouble(12, _tmpRobustnessScore)
        }
        statement.bindLong(13, entity.recurrenceSpanDays.toLong())
      }
    }
  }

  public override fun observeAll(): Flow<List<AnalysisDiscoveryCheckpointEntity>> {
    val _sql: String = "SELECT * FROM analysis_discovery_checkpoints ORDER BY discovered_at_epoch_ms, pattern_id"
    // The table name tells Room which invalidations re-run the query, so a write to any other
    // table does not make this flow emit.
    return createFlow(__db, false, arrayOf("analysis_discovery_checkpoints")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Closing in finally releases the statement even when reading a row throws.
      try {
        readAll(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAll(): List<AnalysisDiscoveryCheckpointEntity> {
    val _sql: String = "SELECT * FROM analysis_discovery_checkpoints ORDER BY discovered_at_epoch_ms, pattern_id"
    // Read-only and outside a transaction, as fits a plain SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readAll(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs as a write in a transaction, so the whole list is inserted together, or nothing is if a
   * bind or step throws. Rows skipped by OR IGNORE do not stop the rest.
   */
  public override suspend fun insertIfAbsent(checkpoints: List<AnalysisDiscoveryCheckpointEntity>): List<Long> =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAnalysisDiscoveryCheckpointEntity.insertAndReturnIdsList(_connection, checkpoints)
  }

  /**
   * Column positions are looked up by name once, before stepping, so SELECT * may return columns
   * in any order. A missing column throws before any row is read.
   */
  private fun readAll(_stmt: SQLiteStatement): List<AnalysisDiscoveryCheckpointEntity> {
    val _columnIndexOfPatternId: Int = getColumnIndexOrThrow(_stmt, "pattern_id")
    val _columnIndexOfPatternKey: Int = getColumnIndexOrThrow(_stmt, "pattern_key")
    val _columnIndexOfPatternTypeKey: Int = getColumnIndexOrThrow(_stmt, "pattern_type_key")
    val _columnIndexOfDiscoveredAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "discovered_at_epoch_ms")
    val _columnIndexOfTrainingEntryCount: Int = getColumnIndexOrThrow(_stmt, "training_entry_count")
    val _columnIndexOfSourceVersion: Int = getColumnIndexOrThrow(_stmt, "source_version")
    val _columnIndexOfObservedCount: Int = getColumnIndexOrThrow(_stmt, "observed_count")
    val _columnIndexOfExpectedCount: Int = getColumnIndexOrThrow(_stmt, "expected_count")
    val _columnIndexOfLift: Int = getColumnIndexOrThrow(_stmt, "lift")
    val _columnIndexOfEffectSize: Int = getColumnIndexOrThrow(_stmt, "effect_size")
    val _columnIndexOfAdjustedProbability: Int = getColumnIndexOrThrow(_stmt, "adjusted_probability")
    val _columnIndexOfRobustnessScore: Int = getColumnIndexOrThrow(_stmt, "robustness_score")
    val _columnIndexOfRecurrenceSpanDays: Int = getColumnIndexOrThrow(_stmt, "recurrence_span_days")
    val _result: MutableList<AnalysisDiscoveryCheckpointEntity> = mutableListOf()
    // Each step moves to the next row, so an empty table gives an empty list.
    while (_stmt.step()) {
      _result.add(
        AnalysisDiscoveryCheckpointEntity(
          patternId = _stmt.getText(_columnIndexOfPatternId),
          patternKey = _stmt.getText(_columnIndexOfPatternKey),
          patternTypeKey = _stmt.getText(_columnIndexOfPatternTypeKey),
          discoveredAtEpochMs = _stmt.getLong(_columnIndexOfDiscoveredAtEpochMs),
          trainingEntryCount = _stmt.getLong(_columnIndexOfTrainingEntryCount).toInt(),
          sourceVersion = _stmt.getText(_columnIndexOfSourceVersion),
          observedCount = _stmt.getLong(_columnIndexOfObservedCount).toInt(),
          expectedCount = _stmt.getDouble(_columnIndexOfExpectedCount),
          lift = _stmt.getDouble(_columnIndexOfLift),
          effectSize = _stmt.getDouble(_columnIndexOfEffectSize),
          adjustedProbability = _stmt.getDouble(_columnIndexOfAdjustedProbability),
          robustnessScore = if (_stmt.isNull(_columnIndexOfRobustnessScore)) null else _stmt.getDouble(_columnIndexOfRobustnessScore),
          recurrenceSpanDays = _stmt.getLong(_columnIndexOfRecurrenceSpanDays).toInt(),
        )
      )
    }
    return _result
  }

  /**
   * Empty because every column maps directly to text, integer or real.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
