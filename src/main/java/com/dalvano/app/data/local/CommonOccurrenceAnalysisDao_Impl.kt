/*
 * Implements the analysis DAO by hand on Room's connection API against the
 * common_occurrence_analyses table. Writes go through a single insert adapter built in init. Its
 * INSERT OR REPLACE statement binds all 22 columns by position, so a row that conflicts with a
 * stored one is deleted and the new one written. Every read that returns entities decodes its rows
 * through readAll, which maps columns by name. The Flow reads re-run their query whenever Room
 * reports a change to the table.
 */
package com.dalvano.app.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.dalvano.app.data.local.entity.CommonOccurrenceAnalysisEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/** Written by hand in Room's generated style; no annotation processor runs in this build. */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL", "UNUSED")
public class CommonOccurrenceAnalysisDao_Impl(
  __db: RoomDatabase,
) : CommonOccurrenceAnalysisDao {
  /**
   * Supplies the connection for every query and the table-change notifications that make the Flows
   * emit again.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsert; it holds both the SQL text and the binding of
   * an entity onto it.
   */
  private val __insertAdapterOfCommonOccurrenceAnalysisEntity: EntityInsertAdapter<CommonOccurrenceAnalysisEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfCommonOccurrenceAnalysisEntity = object : EntityInsertAdapter<CommonOccurrenceAnalysisEntity>() {
      // The order of the column list fixes the placeholder indexes that bind uses: entry_id is 1
      // and analyzed_at_epoch_ms is 22. Adding or moving a column means changing both the list and
      // bind.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `common_occurrence_analyses` (`entry_id`,`common_occurrence_score`,`word_commonness_score`,`word_commonness_confidence`,`opportunity_score`,`opportunity_confidence`,`semantic_dependence_score`,`semantic_dependence_confidence`,`source_exposure_score`,`source_exposure_confidence`,`analysis_confidence`,`classification_key`,`information_value_key`,`explanation`,`factor_keys`,`analyzer_version`,`dataset_version`,`model_version`,`used_semantic_model`,`fingerprint`,`source_history_version`,`analyzed_at_epoch_ms`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds each property to its 1-based placeholder. Nullable scores and model_version become
      // SQL NULL when absent, while every confidence column is always bound as a number.
      protected override fun bind(statement: SQLiteStatement, entity: CommonOccurrenceAnalysisEntity) {
        statement.bindText(1, entity.entryId)
        // The Int score is widened to a long here and narrowed back with toInt in readAll, so a
        // stored value reads back unchanged.
        val _tmpCommonOccurrenceScore: Int? = entity.commonOccurrenceScore
        if (_tmpCommonOccurrenceScore == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpCommonOccurrenceScore.toLong())
        }
        bindNullableDouble(statement, 3, entity.wordCommonnessScore)
        statement.bindDouble(4, entity.wordCommonnessConfidence)
        bindNullableDouble(statement, 5, entity.opportunityScore)
        statement.bindDouble(6, entity.opportunityConfidence)
        bindNullableDouble(statement, 7, entity.semanticDependenceScore)
        statement.bindDouble(8, entity.semanticDependenceConfidence)
        bindNullableDouble(statement, 9, entity.sourceExposureScore)
        statement.bindDouble(10, entity.sourceExposureConfidence)
        statement.bindDouble(11, entity.analysisConfidence)
        statement.bindText(12, entity.classificationKey)
        statement.bindText(13, entity.informationValueKey)
        statement.bindText(14, entity.explanation)
        statement.bindText(15, entity.factorKeys)
        statement.bindLong(16, entity.analyzerVersion.toLong())
        statement.bindText(17, entity.datasetVersion)
        val _tmpModelVersion: String? = entity.modelVersion
        if (_tmpModelVersion == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpModelVersion)
        }
        // SQLite has no boolean type, so true is stored as 1 and false as 0. Both readAll and the
        // used_semantic_model filter below rely on this encoding.
        statement.bindLong(19, if (entity.usedSemanticModel) 1L else 0L)
        statement.bindText(20, entity.fingerprint)
        statement.bindText(21, entity.sourceHistoryVersion)
        statement.bindLong(22, entity.analyzedAtEpochMs)
      }
    }
  }

  /**
   * Emits the whole table sorted by entry_id, and emits again after any write to
   * common_occurrence_analyses; an empty table gives an empty list.
   */
  public override fun observeAll(): Flow<List<CommonOccurrenceAnalysisEntity>> {
    val _sql: String = "SELECT * FROM common_occurrence_analyses ORDER BY entry_id"
    return createFlow(__db, false, arrayOf("common_occurrence_analyses")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is closed in finally, so a failing readAll, for example one that throws on a
      // missing column, does not leave it open.
      try {
        readAll(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits null while no row has this entry_id, and the row once one is upserted. If several rows
   * matched, firstOrNull would keep only the first.
   */
  public override fun observeByEntryId(entryId: String): Flow<CommonOccurrenceAnalysisEntity?> {
    val _sql: String = "SELECT * FROM common_occurrence_analyses WHERE entry_id = ?"
    return createFlow(__db, false, arrayOf("common_occurrence_analyses")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, entryId)
        readAll(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot read with the same ordering as observeAll; the flags true and false mark it
   * read-only and outside a transaction.
   */
  public override suspend fun getAll(): List<CommonOccurrenceAnalysisEntity> {
    val _sql: String = "SELECT * FROM common_occurrence_analyses ORDER BY entry_id"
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
   * Runs the adapter's INSERT OR REPLACE as a write inside a transaction, which is what the flags
   * false and true select.
   */
  public override suspend fun upsert(entity: CommonOccurrenceAnalysisEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCommonOccurrenceAnalysisEntity.insert(_connection, entity)
  }

  /**
   * Returns only the ids of entries whose used_semantic_model is 1, in entry_id order, and
   * re-emits on any change to the table.
   */
  public override fun observeSemanticModelEntryIds(): Flow<List<String>> {
    val _sql: String = "SELECT entry_id FROM common_occurrence_analyses WHERE used_semantic_model = ? ORDER BY entry_id"
    return createFlow(__db, false, arrayOf("common_occurrence_analyses")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // 1 is the encoding of true that bind writes for usedSemanticModel.
        _stmt.bindLong(1, 1L)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          // Column 0 is entry_id, the only column this query selects.
          _result.add(_stmt.getText(0))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Shared by the four nullable score columns, so that a null Double becomes SQL NULL rather than
   * a number.
   */
  private fun bindNullableDouble(statement: SQLiteStatement, index: Int, value: Double?) {
    if (value == null) {
      statement.bindNull(index)
    } else {
      statement.bindDouble(index, value)
    }
  }

  /**
   * Resolves every column index by name once, before the first step, so the column order of SELECT
   * * does not matter; getColumnIndexOrThrow fails at once if a column is missing. It then builds
   * one entity per row and leaves closing the statement to the caller.
   */
  private fun readAll(_stmt: SQLiteStatement): List<CommonOccurrenceAnalysisEntity> {
    val _columnIndexOfEntryId: Int = getColumnIndexOrThrow(_stmt, "entry_id")
    val _columnIndexOfCommonOccurrenceScore: Int = getColumnIndexOrThrow(_stmt, "common_occurrence_score")
    val _columnIndexOfWordCommonnessScore: Int = getColumnIndexOrThrow(_stmt, "word_commonness_score")
    val _columnIndexOfWordCommonnessConfidence: Int = getColumnIndexOrThrow(_stmt, "word_commonness_confidence")
    val _columnIndexOfOpportunityScore: Int = getColumnIndexOrThrow(_stmt, "opportunity_score")
    val _columnIndexOfOpportunityConfidence: Int = getColumnIndexOrThrow(_stmt, "opportunity_confidence")
    val _columnIndexOfSemanticDependenceScore: Int = getColumnIndexOrThrow(_stmt, "semantic_dependence_score")
    val _columnIndexOfSemanticDependenceConfidence: Int = getColumnIndexOrThrow(_stmt, "semantic_dependence_confidence")
    val _columnIndexOfSourceExposureScore: Int = getColumnIndexOrThrow(_stmt, "source_exposure_score")
    val _columnIndexOfSourceExposureConfidence: Int = getColumnIndexOrThrow(_stmt, "source_exposure_confidence")
    val _columnIndexOfAnalysisConfidence: Int = getColumnIndexOrThrow(_stmt, "analysis_confidence")
    val _columnIndexOfClassificationKey: Int = getColumnIndexOrThrow(_stmt, "classification_key")
    val _columnIndexOfInformationValueKey: Int = getColumnIndexOrThrow(_stmt, "information_value_key")
    val _columnIndexOfExplanation: Int = getColumnIndexOrThrow(_stmt, "explanation")
    val _columnIndexOfFactorKeys: Int = getColumnIndexOrThrow(_stmt, "factor_keys")
    val _columnIndexOfAnalyzerVersion: Int = getColumnIndexOrThrow(_stmt, "analyzer_version")
    val _columnIndexOfDatasetVersion: Int = getColumnIndexOrThrow(_stmt, "dataset_version")
    val _columnIndexOfModelVersion: Int = getColumnIndexOrThrow(_stmt, "model_version")
    val _columnIndexOfUsedSemanticModel: Int = getColumnIndexOrThrow(_stmt, "used_semantic_model")
    val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
    val _columnIndexOfSourceHistoryVersion: Int = getColumnIndexOrThrow(_stmt, "source_history_version")
    val _columnIndexOfAnalyzedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "analyzed_at_epoch_ms")
    val _result: MutableList<CommonOccurrenceAnalysisEntity> = mutableListOf()
    while (_stmt.step()) {
      // Nullable columns are checked with isNull before they are read, so an absent score or model
      // version stays null instead of being read as a number or text.
      _result.add(
        CommonOccurrenceAnalysisEntity(
          entryId = _stmt.getText(_columnIndexOfEntryId),
          commonOccurrenceScore = if (_stmt.isNull(_columnIndexOfCommonOccurrenceScore)) null else _stmt.getLong(_columnIndexOfCommonOccurrenceScore).toInt(),
          wordCommonnessScore = if (_stmt.isNull(_columnIndexOfWordCommonnessScore)) null else _stmt.getDouble(_columnIndexOfWordCommonnessScore),
          wordCommonnessConfidence = _stmt.getDouble(_columnIndexOfWordCommonnessConfidence),
          opportunityScore = if (_stmt.isNull(_columnIndexOfOpportunityScore)) null else _stmt.getDouble(_columnIndexOfOpportunityScore),
          opportunityConfidence = _stmt.getDouble(_columnIndexOfOpportunityConfidence),
          semanticDependenceScore = if (_stmt.isNull(_columnIndexOfSemanticDependenceScore)) null else _stmt.getDouble(_columnIndexOfSemanticDependenceScore),
          semanticDependenceConfidence = _stmt.getDouble(_columnIndexOfSemanticDependenceConfidence),
          sourceExposureScore = if (_stmt.isNull(_columnIndexOfSourceExposureScore)) null else _stmt.getDouble(_columnIndexOfSourceExposureScore),
          sourceExposureConfidence = _stmt.getDouble(_columnIndexOfSourceExposureConfidence),
          analysisConfidence = _stmt.getDouble(_columnIndexOfAnalysisConfidence),
          classificationKey = _stmt.getText(_columnIndexOfClassificationKey),
          informationValueKey = _stmt.getText(_columnIndexOfInformationValueKey),
          explanation = _stmt.getText(_columnIndexOfExplanation),
          factorKeys = _stmt.getText(_columnIndexOfFactorKeys),
          analyzerVersion = _stmt.getLong(_columnIndexOfAnalyzerVersion).toInt(),
          datasetVersion = _stmt.getText(_columnIndexOfDatasetVersion),
          modelVersion = if (_stmt.isNull(_columnIndexOfModelVersion)) null else _stmt.getText(_columnIndexOfModelVersion),
          usedSemanticModel = _stmt.getLong(_columnIndexOfUsedSemanticModel).toInt() != 0,
          fingerprint = _stmt.getText(_columnIndexOfFingerprint),
          sourceHistoryVersion = _stmt.getText(_columnIndexOfSourceHistoryVersion),
          analyzedAtEpochMs = _stmt.getLong(_columnIndexOfAnalyzedAtEpochMs),
        )
      )
    }
    return _result
  }

  public companion object {
    /**
     * Reports no type converters, since every column is written and read directly as text, integer
     * or real.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
