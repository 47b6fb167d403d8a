/*
 * Stores entries in synchronicity_entries together with their ordered tag and person links and the
 * name dictionaries those links point at. Every read goes through __readEntries, which loads the
 * entry rows in one query and each kind of link in another, then joins them in memory by entry id.
 * Each write runs in one transaction. insertIfAbsent and update first write the entry row, then
 * write tag and person names and replace the link rows. The custom type and source names are
 * written last. getTotalChangedRows, read right after the entry statement, decides whether the
 * links are written and gives the returned count.
 */
package com.dalvano.app.`data`.local

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.dalvano.app.`data`.local.entity.CustomEventTypeEntity
import com.dalvano.app.`data`.local.entity.CustomSourceEntity
import com.dalvano.app.`data`.local.entity.EntryPersonCrossRefEntity
import com.dalvano.app.`data`.local.entity.EntryTagCrossRefEntity
import com.dalvano.app.`data`.local.entity.PersonEntity
import com.dalvano.app.`data`.local.entity.SynchronicityEntryEntity
import com.dalvano.app.`data`.local.entity.TagEntity
import com.dalvano.app.`data`.local.relation.EntryPersonLink
import com.dalvano.app.`data`.local.relation.EntryTagLink
import com.dalvano.app.`data`.local.relation.EntryWithRelations
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/** Written by hand in Room's generated style; no annotation processor runs in this build. */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class EntryDao_Impl(
  __db: RoomDatabase,
) : EntryDao {
  /**
   * Supplies the connection for each operation and the invalidations for observeAll.
   */
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Watches all five tables, so a changed display name or link re-emits the list, not only a
   * changed entry row. The flag true runs the three reads in one transaction, so entries and links
   * come from the same state.
   */
  public override fun observeAll(): Flow<List<EntryWithRelations>> = createFlow(__db, true, arrayOf("synchronicity_entries", "entry_tag_cross_ref", "tags", "entry_person_cross_ref", "people")) { _connection ->
    __readEntries(_connection, null)
  }

  /**
   * Read-only but run in a transaction, for the same reason as observeAll: the entry and link
   * queries must see one consistent state.
   */
  public override suspend fun getAll(): List<EntryWithRelations> = performSuspending(__db, true, true) { _connection ->
    __readEntries(_connection, null)
  }

  /**
   * The id filter is applied to both the entry query and the link queries; firstOrNull gives null
   * when the id is unknown.
   */
  public override suspend fun getById(id: String): EntryWithRelations? = performSuspending(__db, true, true) { _connection ->
    __readEntries(_connection, id).firstOrNull()
  }

  /**
   * Returns the ids that are stored, in SQLite's row order rather than the input order. An empty
   * list returns empty without running any query. An id repeated within one chunk comes back once,
   * but an id repeated across chunks comes back once per chunk. Example: 2,000 ids run as chunks
   * of 900, 900 and 200.
   */
  public override suspend fun getExistingIds(ids: List<String>): List<String> = performSuspending(__db, true, false) { _connection ->
    val _result: MutableList<String> = mutableListOf()
    // SQLite before 3.32 allows at most 999 bound values in one statement.
    for (_chunk in ids.chunked(900)) {
      val _stringBuilder: StringBuilder = StringBuilder()
      _stringBuilder.append("SELECT id FROM synchronicity_entries WHERE id IN (")
      appendPlaceholders(_stringBuilder, _chunk.size)
      _stringBuilder.append(")")
      val _stmt: SQLiteStatement = _connection.prepare(_stringBuilder.toString())
      try {
        // Placeholders are 1-based, so the chunk's element at index 0 binds to placeholder 1.
        _chunk.forEachIndexed { _index, _item -> _stmt.bindText(_index + 1, _item) }
        while (_stmt.step()) {
          _result.add(_stmt.getText(0))
        }
      } finally {
        _stmt.close()
      }
    }
    _result
  }

  /**
   * Each entry is tried with INSERT OR IGNORE, so an id that is already stored is skipped and its
   * stored row and links stay as they are. Example: three entries of which one exists return 2,
   * and links are written for the other two only. The custom type and source names are written
   * even when nothing is inserted.
   */
  public override suspend fun insertIfAbsent(
    entries: List<EntryWithRelations>,
    customEventTypes: List<CustomEventTypeEntity>,
    customSources: List<CustomSourceEntity>,
  ): Int = performSuspending(__db, false, true) { _connection ->
    var _inserted: Int = 0
    for (_graph in entries) {
      // The column list puts id last, which matches the placeholder order of __bindEntry.
      val _stmt: SQLiteStatement = _connection.prepare("INSERT OR IGNORE INTO `synchronicity_entries` (`event_at_epoch_ms`,`event_zone_id`,`created_at_epoch_ms`,`modified_at_epoch_ms`,`trigger_event`,`matching_event`,`time_gap_category_key`,`custom_time_gap_ms`,`type_key`,`matching_type_key`,`trigger_custom_type`,`matching_custom_type`,`source_key`,`custom_source`,`significance`,`notes`,`location_text`,`location_normalized_key`,`id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")
      try {
        __bindEntry(_stmt, _graph.entry)
        _stmt.step()
      } finally {
        _stmt.close()
      }
      // One changed row means the insert took place. An ignored conflict leaves 0, and then this
      // entry's links are not touched.
      if (getTotalChangedRows(_connection) == 1) {
        __writeLinks(_connection, _graph)
        _inserted++
      }
    }
    __writeDictionaries(_connection, customEventTypes, customSources)
    _inserted
  }

  /**
   * Rewrites every column except id of the stored row and returns the changed-row count, which is
   * 0 when no row has this id. On 0 nothing else is written, so no links or names are added for an
   * entry that does not exist.
   */
  public override suspend fun update(
    entry: EntryWithRelations,
    customEventTypes: List<CustomEventTypeEntity>,
    customSources: List<CustomSourceEntity>,
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE `synchronicity_entries` SET `event_at_epoch_ms` = ?,`event_zone_id` = ?,`created_at_epoch_ms` = ?,`modified_at_epoch_ms` = ?,`trigger_event` = ?,`matching_event` = ?,`time_gap_category_key` = ?,`custom_time_gap_ms` = ?,`type_key` = ?,`matching_type_key` = ?,`trigger_custom_type` = ?,`matching_custom_type` = ?,`source_key` = ?,`custom_source` = ?,`significance` = ?,`notes` = ?,`location_text` = ?,`location_normalized_key` = ? WHERE `id` = ?")
    try {
      __bindEntry(_stmt, entry.entry)
      _stmt.step()
    } finally {
      _stmt.close()
    }
    // Read straight after the UPDATE, before any other statement runs, because the later link
    // writes would change the count.
    val _updated: Int = getTotalChangedRows(_connection)
    if (_updated > 0) {
      __writeLinks(_connection, entry)
      __writeDictionaries(_connection, customEventTypes, customSources)
    }
    _updated
  }

  /**
   * Returns the number of deleted rows, 0 for an unknown id; the count is read right after step,
   * while the statement is still open.
   */
  public override suspend fun deleteById(id: String): Int = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM synchronicity_entries WHERE id = ?")
    try {
      _stmt.bindText(1, id)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  // Binds every column in the order of the INSERT and UPDATE statements above, the id last.
  private fun __bindEntry(_stmt: SQLiteStatement, entity: SynchronicityEntryEntity) {
    _stmt.bindLong(1, entity.eventAtEpochMs)
    _stmt.bindText(2, entity.eventZoneId)
    _stmt.bindLong(3, entity.createdAtEpochMs)
    _stmt.bindLong(4, entity.modifiedAtEpochMs)
    _stmt.bindText(5, entity.triggerEvent)
    _stmt.bindText(6, entity.matchingEvent)
    _stmt.bindText(7, entity.timeGapCategoryKey)
    __bindNullableLong(_stmt, 8, entity.customTimeGapMs)
    _stmt.bindText(9, entity.typeKey)
    _stmt.bindText(10, entity.matchingTypeKey)
    __bindNullableText(_stmt, 11, entity.triggerCustomType)
    __bindNullableText(_stmt, 12, entity.matchingCustomType)
    _stmt.bindText(13, entity.sourceKey)
    __bindNullableText(_stmt, 14, entity.customSource)
    // significance is an Int widened to a long here and narrowed back with toInt in __readEntries.
    _stmt.bindLong(15, entity.significance.toLong())
    __bindNullableText(_stmt, 16, entity.notes)
    __bindNullableText(_stmt, 17, entity.locationText)
    __bindNullableText(_stmt, 18, entity.locationNormalizedKey)
    _stmt.bindText(19, entity.id)
  }

  private fun __bindNullableText(_stmt: SQLiteStatement, index: Int, value: String?) {
    if (value == null) _stmt.bindNull(index) else _stmt.bindText(index, value)
  }

  private fun __bindNullableLong(_stmt: SQLiteStatement, index: Int, value: Long?) {
    if (value == null) _stmt.bindNull(index) else _stmt.bindLong(index, value)
  }

  // Old links are deleted before the new ones go in, so no two links of one entry ever share a
  // position, which the unique (entry_id, position) index forbids.
  private fun __writeLinks(_connection: SQLiteConnection, graph: EntryWithRelations) {
    val _entryId: String = graph.entry.id
    // mapNotNull drops links whose dictionary is null, so only links carrying a dictionary row
    // write a name. The names go in before the links that refer to them.
    __upsertNames(_connection, "tags", graph.tagLinks.mapNotNull { it.dictionary }.map { it.id to it.displayName })
    __upsertNames(_connection, "people", graph.personLinks.mapNotNull { it.dictionary }.map { it.id to it.displayName })
    // Old links of each kind are cleared even when the new list is empty, so an entry saved with
    // no tags ends up with none.
    __replaceLinks(_connection, "entry_tag_cross_ref", _entryId, graph.tagLinks.map { it.crossRef.tagId to it.crossRef.position })
    __replaceLinks(_connection, "entry_person_cross_ref", _entryId, graph.personLinks.map { it.crossRef.personId to it.crossRef.position })
  }

  private fun __writeDictionaries(
    _connection: SQLiteConnection,
    customEventTypes: List<CustomEventTypeEntity>,
    customSources: List<CustomSourceEntity>,
  ) {
    // Only names are written for custom types and sources; these tables get no link rows here.
    __upsertNames(_connection, "custom_event_types", customEventTypes.map { it.normalizedKey to it.displayName })
    __upsertNames(_connection, "custom_sources", customSources.map { it.normalizedKey to it.displayName })
  }

  // table is one of the fixed names above. INSERT OR IGNORE followed by UPDATE keeps the row, and
  // with it the links that cascade from it, where INSERT OR REPLACE would delete them.
  private fun __upsertNames(_connection: SQLiteConnection, table: String, rows: List<Pair<String, String>>) {
    // Nothing is prepared for an empty list.
    if (rows.isEmpty()) return
    val _insert: SQLiteStatement = _connection.prepare("INSERT OR IGNORE INTO `$table` (`normalized_key`,`display_name`) VALUES (?,?)")
    val _update: SQLiteStatement = _connection.prepare("UPDATE `$table` SET `display_name` = ? WHERE `normalized_key` = ?")
    try {
      // Each key runs through both statements, so when a key appears twice the second name wins.
      // Example: [(k, A), (k, B)] leaves display_name B.
      for ((_key, _name) in rows) {
        _insert.bindText(1, _key)
        _insert.bindText(2, _name)
        _insert.step()
        // reset clears the step state, so the same prepared statement can run again with new
        // bindings.
        _insert.reset()
        _update.bindText(1, _name)
        _update.bindText(2, _key)
        _update.step()
        _update.reset()
      }
    } finally {
      _insert.close()
      _update.close()
    }
  }

  /**
   * table is one of the two fixed link tables. Positions are stored as given, and reads sort by
   * position, so the order of the list passed in does not matter.
   */
  private fun __replaceLinks(_connection: SQLiteConnection, table: String, entryId: String, links: List<Pair<String, Int>>) {
    val _delete: SQLiteStatement = _connection.prepare("DELETE FROM `$table` WHERE `entry_id` = ?")
    try {
      _delete.bindText(1, entryId)
      _delete.step()
    } finally {
      _delete.close()
    }
    // After the delete, an empty list just leaves the entry with no links of this kind.
    if (links.isEmpty()) return
    val _insert: SQLiteStatement = _connection.prepare("INSERT INTO `$table` (`entry_id`,`normalized_key`,`position`) VALUES (?,?,?)")
    try {
      for ((_key, _position) in links) {
        _insert.bindText(1, entryId)
        _insert.bindText(2, _key)
        _insert.bindLong(3, _position.toLong())
        _insert.step()
        _insert.reset()
      }
    } finally {
      _insert.close()
    }
  }

  // Reads one entry (id != null) or all of them in chronological order, with their links.
  private fun __readEntries(_connection: SQLiteConnection, id: String?): List<EntryWithRelations> {
    // The same query text serves one entry or all of them; the WHERE clause and its single binding
    // are added only when an id is given.
    val _where: String = if (id == null) "" else " WHERE id = ?"
    val _entities: MutableList<SynchronicityEntryEntity> = mutableListOf()
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM synchronicity_entries$_where ORDER BY event_at_epoch_ms, created_at_epoch_ms, id")
    try {
      if (id != null) _stmt.bindText(1, id)
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _cursorIndexOfEventAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "event_at_epoch_ms")
      val _cursorIndexOfEventZoneId: Int = getColumnIndexOrThrow(_stmt, "event_zone_id")
      val _cursorIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_ms")
      val _cursorIndexOfModifiedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "modified_at_epoch_ms")
      val _cursorIndexOfTriggerEvent: Int = getColumnIndexOrThrow(_stmt, "trigger_event")
      val _cursorIndexOfMatchingEvent: Int = getColumnIndexOrThrow(_stmt, "matching_event")
      val _cursorIndexOfTimeGapCategoryKey: Int = getColumnIndexOrThrow(_stmt, "time_gap_category_key")
      val _cursorIndexOfCustomTimeGapMs: Int = getColumnIndexOrThrow(_stmt, "custom_time_gap_ms")
      val _cursorIndexOfTypeKey: Int = getColumnIndexOrThrow(_stmt, "type_key")
      val _cursorIndexOfMatchingTypeKey: Int = getColumnIndexOrThrow(_stmt, "matching_type_key")
      val _cursorIndexOfTriggerCustomType: Int = getColumnIndexOrThrow(_stmt, "trigger_custom_type")
      val _cursorIndexOfMatchingCustomType: Int = getColumnIndexOrThrow(_stmt, "matching_custom_type")
      val _cursorIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "source_key")
      val _cursorIndexOfCustomSource: Int = getColumnIndexOrThrow(_stmt, "custom_source")
      val _cursorIndexOfSignificance: Int = getColumnIndexOrThrow(_stmt, "significance")
      val _cursorIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
      val _cursorIndexOfLocationText: Int = getColumnIndexOrThrow(_stmt, "location_text")
      val _cursorIndexOfLocationNormalizedKey: Int = getColumnIndexOrThrow(_stmt, "location_normalized_key")
      while (_stmt.step()) {
        _entities.add(SynchronicityEntryEntity(
          _stmt.getText(_cursorIndexOfId),
          _stmt.getLong(_cursorIndexOfEventAtEpochMs),
          _stmt.getText(_cursorIndexOfEventZoneId),
          _stmt.getLong(_cursorIndexOfCreatedAtEpochMs),
          _stmt.getLong(_cursorIndexOfModifiedAtEpochMs),
          _stmt.getText(_cursorIndexOfTriggerEvent),
          _stmt.getText(_cursorIndexOfMatchingEvent),
          _stmt.getText(_cursorIndexOfTimeGapCategoryKey),
          if (_stmt.isNull(_cursorIndexOfCustomTimeGapMs)) null else _stmt.getLong(_cursorIndexOfCustomTimeGapMs),
          _stmt.getText(_cursorIndexOfTypeKey),
          _stmt.getText(_cursorIndexOfMatchingTypeKey),
          if (_stmt.isNull(_cursorIndexOfTriggerCustomType)) null else _stmt.getText(_cursorIndexOfTriggerCustomType),
          if (_stmt.isNull(_cursorIndexOfMatchingCustomType)) null else _stmt.getText(_cursorIndexOfMatchingCustomType),
          _stmt.getText(_cursorIndexOfSourceKey),
          if (_stmt.isNull(_cursorIndexOfCustomSource)) null else _stmt.getText(_cursorIndexOfCustomSource),
          _stmt.getLong(_cursorIndexOfSignificance).toInt(),
          if (_stmt.isNull(_cursorIndexOfNotes)) null else _stmt.getText(_cursorIndexOfNotes),
          if (_stmt.isNull(_cursorIndexOfLocationText)) null else _stmt.getText(_cursorIndexOfLocationText),
          if (_stmt.isNull(_cursorIndexOfLocationNormalizedKey)) null else _stmt.getText(_cursorIndexOfLocationNormalizedKey),
        ))
      }
    } finally {
      _stmt.close()
    }
    // Links are grouped by entry id, and groupBy keeps the query's position order inside each
    // group. A link whose key has no dictionary row gets a null dictionary instead of being
    // dropped.
    val _tagLinks: Map<String, List<EntryTagLink>> = __readLinks(_connection, "entry_tag_cross_ref", "tags", id)
      .map { EntryTagLink(EntryTagCrossRefEntity(it.entryId, it.key, it.position), it.displayName?.let { _name -> TagEntity(it.key, _name) }) }
      .groupBy { it.crossRef.entryId }
    val _personLinks: Map<String, List<EntryPersonLink>> = __readLinks(_connection, "entry_person_cross_ref", "people", id)
      .map { EntryPersonLink(EntryPersonCrossRefEntity(it.entryId, it.key, it.position), it.displayName?.let { _name -> PersonEntity(it.key, _name) }) }
      .groupBy { it.crossRef.entryId }
    // Entries without links get empty lists.
    return _entities.map { EntryWithRelations(it, _tagLinks[it.id].orEmpty(), _personLinks[it.id].orEmpty()) }
  }

  /**
   * One joined row: the link's fields plus the dictionary name, which is null when the LEFT JOIN
   * found no match.
   */
  private class __LinkRow(val entryId: String, val key: String, val position: Int, val displayName: String?)

  /**
   * Reads one kind of link, joined to its dictionary on normalized_key and sorted by entry and
   * position, for one entry or for all. linkTable and dictionaryTable are only ever the fixed
   * names passed by __readEntries.
   */
  private fun __readLinks(_connection: SQLiteConnection, linkTable: String, dictionaryTable: String, id: String?): List<__LinkRow> {
    val _where: String = if (id == null) "" else " WHERE l.entry_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare("SELECT l.entry_id, l.normalized_key, l.position, d.display_name FROM `$linkTable` l LEFT JOIN `$dictionaryTable` d ON d.normalized_key = l.normalized_key$_where ORDER BY l.entry_id, l.position")
    try {
      if (id != null) _stmt.bindText(1, id)
      val _rows: MutableList<__LinkRow> = mutableListOf()
      while (_stmt.step()) {
        // Column indexes 0 to 3 follow the SELECT list: entry_id, normalized_key, position and
        // display_name.
        _rows.add(__LinkRow(_stmt.getText(0), _stmt.getText(1), _stmt.getLong(2).toInt(), if (_stmt.isNull(3)) null else _stmt.getText(3)))
      }
      return _rows
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Reports no type converters, since every column maps directly to text or integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
