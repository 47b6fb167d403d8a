/*
 * Implements DataSpotlightDao by hand on Room's connection API for the data_spotlights table,
 * where rows are looked up by singleton_id. The Flow read and the one-shot read prepare the same
 * SELECT and hand it to __read. __read binds the id, decodes at most one row and closes the
 * statement. upsert writes all twelve columns with INSERT OR REPLACE, so a conflicting row is
 * swapped whole rather than merged.
 */
package com.dalvano.app.`data`.local

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.dalvano.app.`data`.local.entity.DataSpotlightEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/** Written by hand in Room's generated style; no annotation processor runs in this build. */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class DataSpotlightDao_Impl(
  __db: RoomDatabase,
) : DataSpotlightDao {
  /**
   * Supplies the connection for each query and the table-change notifications for observe.
   */
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Re-runs the query after each write to data_spotlights, emitting null until a row with this
   * singletonId exists.
   */
  public override fun observe(singletonId: Int): Flow<DataSpotlightEntity?> {
    val _sql: String = "SELECT * FROM data_spotlights WHERE singleton_id = ?"
    return createFlow(__db, false, arrayOf("data_spotlights")) { _connection ->
      __read(_connection.prepare(_sql), singletonId)
    }
  }

  /**
   * Runs the same query once, read-only and outside a transaction.
   */
  public override suspend fun `get`(singletonId: Int): DataSpotlightEntity? {
    val _sql: String = "SELECT * FROM data_spotlights WHERE singleton_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      __read(_connection.prepare(_sql), singletonId)
    }
  }

  /**
   * Binds the twelve values in the order of the column list. A conflicting row is deleted and
   * replaced, so a field that is null here becomes NULL in the store rather than keeping its older
   * value.
   */
  public override suspend fun upsert(entity: DataSpotlightEntity): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("INSERT OR REPLACE INTO `data_spotlights` (`singleton_id`,`source_entry_id`,`status_key`,`input_fingerprint`,`statement`,`model`,`prompt_version`,`schema_version`,`generated_at_epoch_ms`,`failure_key`,`attempt_count`,`last_attempt_at_epoch_ms`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)")
    try {
      _stmt.bindLong(1, entity.singletonId.toLong())
      _stmt.bindText(2, entity.sourceEntryId)
      _stmt.bindText(3, entity.statusKey)
      _stmt.bindText(4, entity.inputFingerprint)
      __bindNullableText(_stmt, 5, entity.statement)
      __bindNullableText(_stmt, 6, entity.model)
      __bindNullableText(_stmt, 7, entity.promptVersion)
      __bindNullableText(_stmt, 8, entity.schemaVersion)
      // The nullable timestamp is bound as NULL rather than 0 when missing, so __read gives back
      // null for it.
      if (entity.generatedAtEpochMs == null) _stmt.bindNull(9) else _stmt.bindLong(9, entity.generatedAtEpochMs)
      __bindNullableText(_stmt, 10, entity.failureKey)
      _stmt.bindLong(11, entity.attemptCount.toLong())
      _stmt.bindLong(12, entity.lastAttemptAtEpochMs)
      // One step runs the INSERT; no result rows come back.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Takes ownership of _stmt: it binds singletonId, reads, and closes the statement in finally on
   * every path, the early null return included. Column indexes are resolved by name before the
   * first step.
   */
  private fun __read(_stmt: SQLiteStatement, singletonId: Int): DataSpotlightEntity? {
    try {
      _stmt.bindLong(1, singletonId.toLong())
      val _cursorIndexOfSingletonId: Int = getColumnIndexOrThrow(_stmt, "singleton_id")
      val _cursorIndexOfSourceEntryId: Int = getColumnIndexOrThrow(_stmt, "source_entry_id")
      val _cursorIndexOfStatusKey: Int = getColumnIndexOrThrow(_stmt, "status_key")
      val _cursorIndexOfInputFingerprint: Int = getColumnIndexOrThrow(_stmt, "input_fingerprint")
      val _cursorIndexOfStatement: Int = getColumnIndexOrThrow(_stmt, "statement")
      val _cursorIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
      val _cursorIndexOfPromptVersion: Int = getColumnIndexOrThrow(_stmt, "prompt_version")
      val _cursorIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schema_version")
      val _cursorIndexOfGeneratedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "generated_at_epoch_ms")
      val _cursorIndexOfFailureKey: Int = getColumnIndexOrThrow(_stmt, "failure_key")
      val _cursorIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
      val _cursorIndexOfLastAttemptAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "last_attempt_at_epoch_ms")
      // When no row matches, the method returns null instead of an entity.
      if (!_stmt.step()) return null
      // The arguments are positional, so their order must match the entity constructor's parameter
      // order, from singletonId first to lastAttemptAtEpochMs last.
      return DataSpotlightEntity(
        _stmt.getLong(_cursorIndexOfSingletonId).toInt(),
        _stmt.getText(_cursorIndexOfSourceEntryId),
        _stmt.getText(_cursorIndexOfStatusKey),
        _stmt.getText(_cursorIndexOfInputFingerprint),
        __nullableText(_stmt, _cursorIndexOfStatement),
        __nullableText(_stmt, _cursorIndexOfModel),
        __nullableText(_stmt, _cursorIndexOfPromptVersion),
        __nullableText(_stmt, _cursorIndexOfSchemaVersion),
        if (_stmt.isNull(_cursorIndexOfGeneratedAtEpochMs)) null else _stmt.getLong(_cursorIndexOfGeneratedAtEpochMs),
        __nullableText(_stmt, _cursorIndexOfFailureKey),
        _stmt.getLong(_cursorIndexOfAttemptCount).toInt(),
        _stmt.getLong(_cursorIndexOfLastAttemptAtEpochMs),
      )
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns null for SQL NULL instead of reading it as text.
   */
  private fun __nullableText(_stmt: SQLiteStatement, index: Int): String? = if (_stmt.isNull(index)) null else _stmt.getText(index)

  private fun __bindNullableText(_stmt: SQLiteStatement, index: Int, value: String?) {
    if (value == null) _stmt.bindNull(index) else _stmt.bindText(index, value)
  }

  public companion object {
    /**
     * Reports no type converters, since every column maps directly to text or integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
