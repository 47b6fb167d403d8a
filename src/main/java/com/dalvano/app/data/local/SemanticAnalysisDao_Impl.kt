/*
 * Implements SemanticAnalysisDao over Room's statement API. Each method prepares its SQL on a
 * connection Room supplies, and the shared __query helper binds the optional entry id, resolves
 * column indexes by name and maps each row to a SemanticAnalysisEntity in declaration order.
 * Observers go through createFlow, which reruns the read whenever semantic_analyses is
 * invalidated; one-shot reads and the upsert go through performSuspending. Reads and the write
 * handle the same nineteen columns, so a schema change must touch the INSERT column list, its bind
 * indexes and the constructor call in __query together.
 */
package com.dalvano.app.`data`.local

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.dalvano.app.`data`.local.entity.SemanticAnalysisEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/** Written by hand in Room's generated style; no annotation processor runs in this build. */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class SemanticAnalysisDao_Impl(
  __db: RoomDatabase,
) : SemanticAnalysisDao {
  /**
   * Every query and write runs against this database; it is set once in init from the constructor
   * argument.
   */
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  public override fun observeByEntryId(entryId: String): Flow<SemanticAnalysisEntity?> {
    val _sql: String = "SELECT * FROM semantic_analyses WHERE entry_id = ?"
    // createFlow watches the named table, reruns this block on each invalidation and runs it
    // outside a transaction (false). firstOrNull yields null when no row has that entry id, and at
    // most one row can match since entry_id is the primary key.
    return createFlow(__db, false, arrayOf("semantic_analyses")) { _connection ->
      __query(_connection.prepare(_sql), entryId).firstOrNull()
    }
  }

  public override fun observeAll(): Flow<List<SemanticAnalysisEntity>> {
    val _sql: String = "SELECT * FROM semantic_analyses ORDER BY entry_id"
    // Passing null leaves the statement unbound, which fits because this query has no placeholder.
    return createFlow(__db, false, arrayOf("semantic_analyses")) { _connection ->
      __query(_connection.prepare(_sql), null)
    }
  }

  public override suspend fun getByEntryId(entryId: String): SemanticAnalysisEntity? {
    val _sql: String = "SELECT * FROM semantic_analyses WHERE entry_id = ?"
    // The arguments mean read-only and no transaction, giving a single snapshot rather than a
    // stream.
    return performSuspending(__db, true, false) { _connection ->
      __query(_connection.prepare(_sql), entryId).firstOrNull()
    }
  }

  public override suspend fun getAll(): List<SemanticAnalysisEntity> {
    val _sql: String = "SELECT * FROM semantic_analyses ORDER BY entry_id"
    return performSuspending(__db, true, false) { _connection ->
      __query(_connection.prepare(_sql), null)
    }
  }

  /**
   * Runs as a writable transaction (false, true). INSERT OR REPLACE with entry_id as primary key
   * removes any existing row for that id and writes every column from entity, so a null field
   * stores NULL rather than keeping the old value.
   */
  public override suspend fun upsert(entity: SemanticAnalysisEntity): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("INSERT OR REPLACE INTO `semantic_analyses` (`entry_id`,`status_key`,`input_fingerprint`,`content_json`,`analysis_version`,`prompt_version`,`schema_version`,`model`,`analyzed_at_epoch_ms`,`match_strength`,`expectedness_key`,`exposure_opportunity_key`,`commonness_class_key`,`metric_engine_version`,`commonness_engine_version`,`metric_calculated_at_epoch_ms`,`failure_key`,`attempt_count`,`last_attempt_at_epoch_ms`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")
    try {
      _stmt.bindText(1, entity.entryId)
      _stmt.bindText(2, entity.statusKey)
      _stmt.bindText(3, entity.inputFingerprint)
      // Indexes 1 to 19 follow the column list above; columns 1 to 3, 18 and 19 are non-null in
      // the entity and are bound directly.
      __bindNullableText(_stmt, 4, entity.contentJson)
      __bindNullableText(_stmt, 5, entity.analysisVersion)
      __bindNullableText(_stmt, 6, entity.promptVersion)
      __bindNullableText(_stmt, 7, entity.schemaVersion)
      __bindNullableText(_stmt, 8, entity.model)
      __bindNullableLong(_stmt, 9, entity.analyzedAtEpochMs)
      // match_strength is stored as an integer: 73 is bound as 73L and read back through toInt.
      __bindNullableLong(_stmt, 10, entity.matchStrength?.toLong())
      __bindNullableText(_stmt, 11, entity.expectednessKey)
      __bindNullableText(_stmt, 12, entity.exposureOpportunityKey)
      __bindNullableText(_stmt, 13, entity.commonnessClassKey)
      __bindNullableText(_stmt, 14, entity.metricEngineVersion)
      __bindNullableText(_stmt, 15, entity.commonnessEngineVersion)
      __bindNullableLong(_stmt, 16, entity.metricCalculatedAtEpochMs)
      __bindNullableText(_stmt, 17, entity.failureKey)
      _stmt.bindLong(18, entity.attemptCount.toLong())
      _stmt.bindLong(19, entity.lastAttemptAtEpochMs)
      // A single step executes the insert; it returns no rows.
      _stmt.step()
    } finally {
      // Closing in finally releases the statement even when a bind or the step throws.
      _stmt.close()
    }
  }

  // Binds the entry id when given, then reads every row.
  private fun __query(_stmt: SQLiteStatement, entryId: String?): List<SemanticAnalysisEntity> {
    // __query owns the statement it receives and closes it, so each caller passes a freshly
    // prepared one and must not reuse it.
    try {
      if (entryId != null) _stmt.bindText(1, entryId)
      // Indexes are looked up by name once before stepping; a missing column throws instead of
      // reading the wrong slot.
      val _cursorIndexOfEntryId: Int = getColumnIndexOrThrow(_stmt, "entry_id")
      val _cursorIndexOfStatusKey: Int = getColumnIndexOrThrow(_stmt, "status_key")
      val _cursorIndexOfInputFingerprint: Int = getColumnIndexOrThrow(_stmt, "input_fingerprint")
      val _cursorIndexOfContentJson: Int = getColumnIndexOrThrow(_stmt, "content_json")
      val _cursorIndexOfAnalysisVersion: Int = getColumnIndexOrThrow(_stmt, "analysis_version")
      val _cursorIndexOfPromptVersion: Int = getColumnIndexOrThrow(_stmt, "prompt_version")
      val _cursorIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schema_version")
      val _cursorIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
      val _cursorIndexOfAnalyzedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "analyzed_at_epoch_ms")
      val _cursorIndexOfMatchStrength: Int = getColumnIndexOrThrow(_stmt, "match_strength")
      val _cursorIndexOfExpectednessKey: Int = getColumnIndexOrThrow(_stmt, "expectedness_key")
      val _cursorIndexOfExposureOpportunityKey: Int = getColumnIndexOrThrow(_stmt, "exposure_opportunity_key")
      val _cursorIndexOfCommonnessClassKey: Int = getColumnIndexOrThrow(_stmt, "commonness_class_key")
      val _cursorIndexOfMetricEngineVersion: Int = getColumnIndexOrThrow(_stmt, "metric_engine_version")
      val _cursorIndexOfCommonnessEngineVersion: Int = getColumnIndexOrThrow(_stmt, "commonness_engine_version")
      val _cursorIndexOfMetricCalculatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "metric_calculated_at_epoch_ms")
      val _cursorIndexOfFailureKey: Int = getColumnIndexOrThrow(_stmt, "failure_key")
      val _cursorIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
      val _cursorIndexOfLastAttemptAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "last_attempt_at_epoch_ms")
      val _result: MutableList<SemanticAnalysisEntity> = mutableListOf()
      // Each step advances one row; an empty result yields an empty list.
      while (_stmt.step()) {
        // Arguments are positional and must follow SemanticAnalysisEntity's declaration order;
        // swapping two fields of the same type would still compile but mix their values.
        _result.add(
          SemanticAnalysisEntity(
            _stmt.getText(_cursorIndexOfEntryId),
            _stmt.getText(_cursorIndexOfStatusKey),
            _stmt.getText(_cursorIndexOfInputFingerprint),
            __nullableText(_stmt, _cursorIndexOfContentJson),
            __nullableText(_stmt, _cursorIndexOfAnalysisVersion),
            __nullableText(_stmt, _cursorIndexOfPromptVersion),
            __nullableText(_stmt, _cursorIndexOfSchemaVersion),
            __nullableText(_stmt, _cursorIndexOfModel),
            __nullableLong(_stmt, _cursorIndexOfAnalyzedAtEpochMs),
            __nullableLong(_stmt, _cursorIndexOfMatchStrength)?.toInt(),
            __nullableText(_stmt, _cursorIndexOfExpectednessKey),
            __nullableText(_stmt, _cursorIndexOfExposureOpportunityKey),
            __nullableText(_stmt, _cursorIndexOfCommonnessClassKey),
            __nullableText(_stmt, _cursorIndexOfMetricEngineVersion),
            __nullableText(_stmt, _cursorIndexOfCommonnessEngineVersion),
            __nullableLong(_stmt, _cursorIndexOfMetricCalculatedAtEpochMs),
            __nullableText(_stmt, _cursorIndexOfFailureKey),
            _stmt.getLong(_cursorIndexOfAttemptCount).toInt(),
            _stmt.getLong(_cursorIndexOfLastAttemptAtEpochMs),
          ),
        )
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Maps SQL NULL to Kotlin null; the helper below does the same for integers.
   */
  private fun __nullableText(_stmt: SQLiteStatement, index: Int): String? = if (_stmt.isNull(index)) null else _stmt.getText(index)

  private fun __nullableLong(_stmt: SQLiteStatement, index: Int): Long? = if (_stmt.isNull(index)) null else _stmt.getLong(index)

  /**
   * Binds NULL for a null value; upsert uses this for every nullable text column.
   */
  private fun __bindNullableText(_stmt: SQLiteStatement, index: Int, value: String?) {
    if (value == null) _stmt.bindNull(index) else _stmt.bindText(index, value)
  }

  private fun __bindNullableLong(_stmt: SQLiteStatement, index: Int, value: Long?) {
    if (value == null) _stmt.bindNull(index) else _stmt.bindLong(index, value)
  }

  public companion object {
    /**
     * Empty because every column is text or an integer handled in place, so no type converters are
     * needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
