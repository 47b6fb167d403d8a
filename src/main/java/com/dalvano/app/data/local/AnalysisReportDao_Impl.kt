/*
 * Implements the report DAO with fixed SQL over the analysis_reports table. Every query goes
 * through __read, which prepares the statement, binds at most one text argument and maps rows by
 * column name. insert and update share __bind, which fills twenty-one placeholders in one fixed
 * order. The two flows re-run their query whenever Room reports a change to analysis_reports. The
 * suspending calls run reads as read-only and writes in a transaction.
 */
package com.dalvano.app.`data`.local

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.dalvano.app.`data`.local.entity.AnalysisReportEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/** Written by hand in Room's generated style; no annotation processor runs in this build. */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL", "UNUSED")
public class AnalysisReportDao_Impl(
  __db: RoomDatabase,
) : AnalysisReportDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * created_at_epoch_ms DESC puts the newest report first. report_id DESC breaks ties, so two
   * reports created in the same millisecond keep a fixed order.
   */
  public override fun observeAll(): Flow<List<AnalysisReportEntity>> = createFlow(__db, false, arrayOf("analysis_reports")) { _connection ->
    __read(_connection, "SELECT * FROM analysis_reports ORDER BY created_at_epoch_ms DESC, report_id DESC", null)
  }

  /**
   * Emits null while no row has this id. Because invalidation is per table, it re-queries after
   * any write to analysis_reports, including writes to other reports.
   */
  public override fun observe(reportId: String): Flow<AnalysisReportEntity?> = createFlow(__db, false, arrayOf("analysis_reports")) { _connection ->
    __read(_connection, "SELECT * FROM analysis_reports WHERE report_id = ?", reportId).firstOrNull()
  }

  public override suspend fun `get`(reportId: String): AnalysisReportEntity? = performSuspending(__db, true, false) { _connection ->
    __read(_connection, "SELECT * FROM analysis_reports WHERE report_id = ?", reportId).firstOrNull()
  }

  /**
   * Ascending, so the oldest report with this status comes first.
   */
  public override suspend fun findByStatus(statusKey: String): List<AnalysisReportEntity> = performSuspending(__db, true, false) { _connection ->
    __read(_connection, "SELECT * FROM analysis_reports WHERE status_key = ? ORDER BY created_at_epoch_ms, report_id", statusKey)
  }

  /**
   * A plain INSERT without OR IGNORE or OR REPLACE, so a constraint conflict throws instead of
   * being skipped or replacing the row.
   */
  public override suspend fun insert(report: AnalysisReportEntity): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("INSERT INTO `analysis_reports` (`report_type_key`,`status_key`,`entitlement_id`,`created_at_epoch_ms`,`started_at_epoch_ms`,`completed_at_epoch_ms`,`analysis_start_epoch_ms`,`analysis_end_epoch_ms`,`input_entry_count`,`input_fingerprint`,`analysis_version`,`discovery_version`,`gemini_model`,`summary`,`content_schema_version`,`structured_content_json`,`provider_classification_json`,`failure_key`,`attempt_count`,`updated_at_epoch_ms`,`report_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")
    try {
      __bind(_stmt, report)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun update(report: AnalysisReportEntity): Int = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE `analysis_reports` SET `report_type_key` = ?,`status_key` = ?,`entitlement_id` = ?,`created_at_epoch_ms` = ?,`started_at_epoch_ms` = ?,`completed_at_epoch_ms` = ?,`analysis_start_epoch_ms` = ?,`analysis_end_epoch_ms` = ?,`input_entry_count` = ?,`input_fingerprint` = ?,`analysis_version` = ?,`discovery_version` = ?,`gemini_model` = ?,`summary` = ?,`content_schema_version` = ?,`structured_content_json` = ?,`provider_classification_json` = ?,`failure_key` = ?,`attempt_count` = ?,`updated_at_epoch_ms` = ? WHERE `report_id` = ?")
    try {
      __bind(_stmt, report)
      _stmt.step()
    } finally {
      _stmt.close()
    }
    // getTotalChangedRows reads SQLite's change count for this connection after the single UPDATE:
    // 1 when the id matched, 0 when it did not.
    getTotalChangedRows(_connection)
  }

  // Binds every column in the order of the INSERT and UPDATE statements above, the id last.
  private fun __bind(_stmt: SQLiteStatement, entity: AnalysisReportEntity) {
    _stmt.bindText(1, entity.reportTypeKey)
    _stmt.bindText(2, entity.statusKey)
    _stmt.bindText(3, entity.entitlementId)
    _stmt.bindLong(4, entity.createdAtEpochMs)
    // Nullable columns go through the helpers below, which bind SQL NULL for a null value.
    __bindNullableLong(_stmt, 5, entity.startedAtEpochMs)
    __bindNullableLong(_stmt, 6, entity.completedAtEpochMs)
    _stmt.bindLong(7, entity.analysisStartEpochMs)
    _stmt.bindLong(8, entity.analysisEndEpochMs)
    _stmt.bindLong(9, entity.inputEntryCount.toLong())
    _stmt.bindText(10, entity.inputFingerprint)
    _stmt.bindText(11, entity.analysisVersion)
    _stmt.bindText(12, entity.discoveryVersion)
    __bindNullableText(_stmt, 13, entity.geminiModel)
    __bindNullableText(_stmt, 14, entity.summary)
    _stmt.bindText(15, entity.contentSchemaVersion)
    __bindNullableText(_stmt, 16, entity.structuredContentJson)
    __bindNullableText(_stmt, 17, entity.providerClassificationJson)
    __bindNullableText(_stmt, 18, entity.failureKey)
    _stmt.bindLong(19, entity.attemptCount.toLong())
    _stmt.bindLong(20, entity.updatedAtEpochMs)
    // Placed last, so it fills the INSERT's final column and the UPDATE's WHERE placeholder with
    // the same binder.
    _stmt.bindText(21, entity.reportId)
  }

  private fun __bindNullableText(_stmt: SQLiteStatement, index: Int, value: String?) {
    if (value == null) _stmt.bindNull(index) else _stmt.bindText(index, value)
  }

  private fun __bindNullableLong(_stmt: SQLiteStatement, index: Int, value: Long?) {
    if (value == null) _stmt.bindNull(index) else _stmt.bindLong(index, value)
  }

  // sql is one of the fixed statements above, with at most one bound text argument.
  private fun __read(_connection: SQLiteConnection, sql: String, argument: String?): List<AnalysisReportEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      // Only the single-report and by-status queries carry an argument. observeAll passes null and
      // binds nothing.
      if (argument != null) _stmt.bindText(1, argument)
      // Index i in this list is the position the lambdas below take, so _text(0) reads report_id
      // and _long(20) reads updated_at_epoch_ms. A missing column throws before any row is read.
      val _columns: List<Int> = listOf("report_id", "report_type_key", "status_key", "entitlement_id", "created_at_epoch_ms",
        "started_at_epoch_ms", "completed_at_epoch_ms", "analysis_start_epoch_ms", "analysis_end_epoch_ms", "input_entry_count",
        "input_fingerprint", "analysis_version", "discovery_version", "gemini_model", "summary", "content_schema_version",
        "structured_content_json", "provider_classification_json", "failure_key", "attempt_count", "updated_at_epoch_ms")
        .map { getColumnIndexOrThrow(_stmt, it) }
      val _result: MutableList<AnalysisReportEntity> = mutableListOf()
      while (_stmt.step()) {
        // Both helpers return null for SQL NULL. The !! on a required field then throws
        // NullPointerException if that column holds NULL, while optional fields keep the null.
        val _text: (Int) -> String? = { if (_stmt.isNull(_columns[it])) null else _stmt.getText(_columns[it]) }
        val _long: (Int) -> Long? = { if (_stmt.isNull(_columns[it])) null else _stmt.getLong(_columns[it]) }
        _result.add(AnalysisReportEntity(
          reportId = _text(0)!!,
          reportTypeKey = _text(1)!!,
          statusKey = _text(2)!!,
          entitlementId = _text(3)!!,
          createdAtEpochMs = _long(4)!!,
          startedAtEpochMs = _long(5),
          completedAtEpochMs = _long(6),
          analysisStartEpochMs = _long(7)!!,
          analysisEndEpochMs = _long(8)!!,
          inputEntryCount = _long(9)!!.toInt(),
          inputFingerprint = _text(10)!!,
          analysisVersion = _text(11)!!,
          discoveryVersion = _text(12)!!,
          geminiModel = _text(13),
          summary = _text(14),
          contentSchemaVersion = _text(15)!!,
          structuredContentJson = _text(16),
          providerClassificationJson = _text(17),
          failureKey = _text(18),
          attemptCount = _long(19)!!.toInt(),
          updatedAtEpochMs = _long(20)!!,
        ))
      }
      return _result
    } finally {
      // Closing in finally releases the statement even when a !! or getColumnIndexOrThrow throws.
      _stmt.close()
    }
  }

  /**
   * Empty because every field binds as text or integer without a type converter.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
