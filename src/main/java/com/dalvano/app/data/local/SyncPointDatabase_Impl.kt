/*
 * Implements SyncPointDatabase on Room: it builds a fourteen-table SQLite schema at version 10,
 * checks an existing file against that schema, and hands out one shared instance of each of seven
 * DAOs. Room calls the delegate from createOpenDelegate in order: createAllTables for a new file,
 * onPreMigrate before migrations, onValidateSchema to compare every table with its expected shape,
 * and onOpen on each open to enable foreign keys and start change tracking. The same table names
 * are repeated in createAllTables, dropAllTables, onValidateSchema, createInvalidationTracker and
 * clearAllTables, so adding or renaming a table means editing all five. The identity hash must
 * also match in the delegate constructor and in the master-table insert. Each DAO receives this
 * database object and is created only on its first request.
 */
package com.dalvano.app.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Overrides each abstract DAO accessor of SyncPointDatabase with a lazily built object, and
 * supplies Room's schema, tracking and clearing hooks; apart from the seven Lazy holders the class
 * keeps no state of its own.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "ONLY_BE_CALLED_IN")
public class SyncPointDatabase_Impl : SyncPointDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so two threads asking for entryDao() at once still get
   * a single EntryDao_Impl, and every later call returns that same object; the other six holders
   * below follow the same rule for their own accessor.
   */
  private val _entryDao: Lazy<EntryDao> = lazy {
    EntryDao_Impl(this)
  }

  private val _analysisCheckpointDao: Lazy<AnalysisCheckpointDao> = lazy {
    AnalysisCheckpointDao_Impl(this)
  }

  private val _commonOccurrenceAnalysisDao: Lazy<CommonOccurrenceAnalysisDao> = lazy {
    CommonOccurrenceAnalysisDao_Impl(this)
  }

  private val _semanticAnalysisDao: Lazy<SemanticAnalysisDao> = lazy {
    SemanticAnalysisDao_Impl(this)
  }

  private val _dataSpotlightDao: Lazy<DataSpotlightDao> = lazy {
    DataSpotlightDao_Impl(this)
  }

  private val _billingDao: Lazy<BillingDao> = lazy {
    BillingDao_Impl(this)
  }

  private val _analysisReportDao: Lazy<AnalysisReportDao> = lazy {
    AnalysisReportDao_Impl(this)
  }

  /**
   * Room calls this once when it opens the database and uses the returned delegate for creation,
   * migration hooks and validation; nothing here runs until then.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version stored in the file; the second is the identity hash
    // compared with the row in room_master_table, and the third is an alternate hash Room also
    // accepts. Changing any table definition below without changing this hash, and the copy of it
    // in createAllTables, leaves the two out of step.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(10, "2f5ed7dbe8149cfe70295fbd8a4ecadf", "a277490d344a36b98ce8ee1ef8862979") {
      // Runs only for a database file that has no schema yet; every statement uses IF NOT EXISTS,
      // so a table or index that is already present is skipped rather than failing the whole
      // creation.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Entries are keyed by the text id, which the cross-reference and analysis tables point
        // at. Nullable columns (custom_time_gap_ms, the custom type and source texts, notes,
        // location) may be omitted on insert. An insert that leaves out matching_type_key stores
        // 'other' instead of failing on NOT NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `synchronicity_entries` (`id` TEXT NOT NULL, `event_at_epoch_ms` INTEGER NOT NULL, `event_zone_id` TEXT NOT NULL, `created_at_epoch_ms` INTEGER NOT NULL, `modified_at_epoch_ms` INTEGER NOT NULL, `trigger_event` TEXT NOT NULL, `matching_event` TEXT NOT NULL, `time_gap_category_key` TEXT NOT NULL, `custom_time_gap_ms` INTEGER, `type_key` TEXT NOT NULL, `matching_type_key` TEXT NOT NULL DEFAULT 'other', `trigger_custom_type` TEXT, `matching_custom_type` TEXT, `source_key` TEXT NOT NULL, `custom_source` TEXT, `significance` INTEGER NOT NULL, `notes` TEXT, `location_text` TEXT, `location_normalized_key` TEXT, PRIMARY KEY(`id`))")
        // Column order matters: this index serves lookups and sorts that start with
        // event_at_epoch_ms, then created_at_epoch_ms, with id last so rows with equal times still
        // have a fixed order; a query filtering only on created_at_epoch_ms cannot use it as a
        // prefix.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_synchronicity_entries_event_at_epoch_ms_created_at_epoch_ms_id` ON `synchronicity_entries` (`event_at_epoch_ms`, `created_at_epoch_ms`, `id`)")
        // This and the following single-column indexes each speed up filters on one entry
        // attribute; they are not unique, so many entries may share a type, source, significance,
        // time-gap category or location key.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_synchronicity_entries_modified_at_epoch_ms` ON `synchronicity_entries` (`modified_at_epoch_ms`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_synchronicity_entries_type_key` ON `synchronicity_entries` (`type_key`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_synchronicity_entries_matching_type_key` ON `synchronicity_entries` (`matching_type_key`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_synchronicity_entries_source_key` ON `synchronicity_entries` (`source_key`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_synchronicity_entries_significance` ON `synchronicity_entries` (`significance`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_synchronicity_entries_time_gap_category_key` ON `synchronicity_entries` (`time_gap_category_key`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_synchronicity_entries_location_normalized_key` ON `synchronicity_entries` (`location_normalized_key`)")
        // Tags are stored once per normalized_key, which the primary key keeps unique, while
        // display_name holds the text as shown; inserting a second row with an existing key fails
        // unless the caller's insert strategy replaces it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tags` (`normalized_key` TEXT NOT NULL, `display_name` TEXT NOT NULL, PRIMARY KEY(`normalized_key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `people` (`normalized_key` TEXT NOT NULL, `display_name` TEXT NOT NULL, PRIMARY KEY(`normalized_key`))")
        // Links entries to tags. The composite primary key stops the same tag from being attached
        // twice to one entry, and ON DELETE CASCADE on both keys removes a link when either its
        // entry or its tag is deleted, but only while foreign keys are enabled (see onOpen).
        connection.execSQL("CREATE TABLE IF NOT EXISTS `entry_tag_cross_ref` (`entry_id` TEXT NOT NULL, `normalized_key` TEXT NOT NULL, `position` INTEGER NOT NULL, PRIMARY KEY(`entry_id`, `normalized_key`), FOREIGN KEY(`entry_id`) REFERENCES `synchronicity_entries`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`normalized_key`) REFERENCES `tags`(`normalized_key`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Unique per entry and position: if entry e1 already has tags at positions 0 and 1, adding
        // another tag at position 1 for e1 fails, so callers must renumber before inserting; the
        // same position may be reused by other entries.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_entry_tag_cross_ref_entry_id_position` ON `entry_tag_cross_ref` (`entry_id`, `position`)")
        // Reverse lookup from a tag key to the entries that carry it; the primary key already
        // covers lookups that start with entry_id.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_entry_tag_cross_ref_normalized_key_entry_id` ON `entry_tag_cross_ref` (`normalized_key`, `entry_id`)")
        // People links follow the same rules as tag links: one row per entry and person key,
        // cascading deletes from synchronicity_entries and people, and a unique position within
        // each entry.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `entry_person_cross_ref` (`entry_id` TEXT NOT NULL, `normalized_key` TEXT NOT NULL, `position` INTEGER NOT NULL, PRIMARY KEY(`entry_id`, `normalized_key`), FOREIGN KEY(`entry_id`) REFERENCES `synchronicity_entries`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`normalized_key`) REFERENCES `people`(`normalized_key`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_entry_person_cross_ref_entry_id_position` ON `entry_person_cross_ref` (`entry_id`, `position`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_entry_person_cross_ref_normalized_key_entry_id` ON `entry_person_cross_ref` (`normalized_key`, `entry_id`)")
        // Custom event types and custom sources are plain key and display-name lists. No foreign
        // key ties the entry columns type_key, matching_type_key or source_key to them, so
        // deleting a row here leaves entries untouched and the database does not check those keys.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `custom_event_types` (`normalized_key` TEXT NOT NULL, `display_name` TEXT NOT NULL, PRIMARY KEY(`normalized_key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `custom_sources` (`normalized_key` TEXT NOT NULL, `display_name` TEXT NOT NULL, PRIMARY KEY(`normalized_key`))")
        // Checkpoints are keyed by pattern_id, and a separate unique index on pattern_key means
        // two different pattern ids can never share one pattern_key; only robustness_score may be
        // null among the numeric results.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `analysis_discovery_checkpoints` (`pattern_id` TEXT NOT NULL, `pattern_key` TEXT NOT NULL, `pattern_type_key` TEXT NOT NULL, `discovered_at_epoch_ms` INTEGER NOT NULL, `training_entry_count` INTEGER NOT NULL, `source_version` TEXT NOT NULL, `observed_count` INTEGER NOT NULL, `expected_count` REAL NOT NULL, `lift` REAL NOT NULL, `effect_size` REAL NOT NULL, `adjusted_probability` REAL NOT NULL, `robustness_score` REAL, `recurrence_span_days` INTEGER NOT NULL, PRIMARY KEY(`pattern_id`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_analysis_discovery_checkpoints_pattern_key` ON `analysis_discovery_checkpoints` (`pattern_key`)")
        // Non-unique index for reading or pruning checkpoints by discovery time.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_analysis_discovery_checkpoints_discovered_at_epoch_ms` ON `analysis_discovery_checkpoints` (`discovered_at_epoch_ms`)")
        // entry_id is both the primary key and a cascading foreign key, so each entry has at most
        // one common-occurrence row and loses it when the entry is deleted. The individual scores
        // may be null while their matching confidence columns may not.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `common_occurrence_analyses` (`entry_id` TEXT NOT NULL, `common_occurrence_score` INTEGER, `word_commonness_score` REAL, `word_commonness_confidence` REAL NOT NULL, `opportunity_score` REAL, `opportunity_confidence` REAL NOT NULL, `semantic_dependence_score` REAL, `semantic_dependence_confidence` REAL NOT NULL, `source_exposure_score` REAL, `source_exposure_confidence` REAL NOT NULL, `analysis_confidence` REAL NOT NULL, `classification_key` TEXT NOT NULL, `information_value_key` TEXT NOT NULL, `explanation` TEXT NOT NULL, `factor_keys` TEXT NOT NULL, `analyzer_version` INTEGER NOT NULL, `dataset_version` TEXT NOT NULL, `model_version` TEXT, `used_semantic_model` INTEGER NOT NULL, `fingerprint` TEXT NOT NULL, `source_history_version` TEXT NOT NULL, `analyzed_at_epoch_ms` INTEGER NOT NULL, PRIMARY KEY(`entry_id`), FOREIGN KEY(`entry_id`) REFERENCES `synchronicity_entries`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_common_occurrence_analyses_analyzed_at_epoch_ms` ON `common_occurrence_analyses` (`analyzed_at_epoch_ms`)")
        // Also one row per entry, removed with its entry. Only status, fingerprint, attempt_count
        // and last_attempt_at_epoch_ms are required, so a row can record pending or failed
        // attempts before any content or metric columns are filled in.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `semantic_analyses` (`entry_id` TEXT NOT NULL, `status_key` TEXT NOT NULL, `input_fingerprint` TEXT NOT NULL, `content_json` TEXT, `analysis_version` TEXT, `prompt_version` TEXT, `schema_version` TEXT, `model` TEXT, `analyzed_at_epoch_ms` INTEGER, `match_strength` INTEGER, `expectedness_key` TEXT, `exposure_opportunity_key` TEXT, `commonness_class_key` TEXT, `metric_engine_version` TEXT, `commonness_engine_version` TEXT, `metric_calculated_at_epoch_ms` INTEGER, `failure_key` TEXT, `attempt_count` INTEGER NOT NULL, `last_attempt_at_epoch_ms` INTEGER NOT NULL, PRIMARY KEY(`entry_id`), FOREIGN KEY(`entry_id`) REFERENCES `synchronicity_entries`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_semantic_analyses_status_key` ON `semantic_analyses` (`status_key`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_semantic_analyses_analyzed_at_epoch_ms` ON `semantic_analyses` (`analyzed_at_epoch_ms`)")
        // The primary key is singleton_id rather than the entry id, so one row exists per
        // singleton_id value. Because source_entry_id cascades on delete, deleting the entry a
        // spotlight was built from deletes that spotlight row too.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `data_spotlights` (`singleton_id` INTEGER NOT NULL, `source_entry_id` TEXT NOT NULL, `status_key` TEXT NOT NULL, `input_fingerprint` TEXT NOT NULL, `statement` TEXT, `model` TEXT, `prompt_version` TEXT, `schema_version` TEXT, `generated_at_epoch_ms` INTEGER, `failure_key` TEXT, `attempt_count` INTEGER NOT NULL, `last_attempt_at_epoch_ms` INTEGER NOT NULL, PRIMARY KEY(`singleton_id`), FOREIGN KEY(`source_entry_id`) REFERENCES `synchronicity_entries`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_data_spotlights_source_entry_id` ON `data_spotlights` (`source_entry_id`)")
        // Purchases are keyed by purchase_token alone, with no foreign keys. order_id and
        // last_consumption_attempt_epoch_ms are the only optional columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `billing_purchases` (`purchase_token` TEXT NOT NULL, `product_id` TEXT NOT NULL, `purchase_time_epoch_ms` INTEGER NOT NULL, `order_id` TEXT, `purchase_state_key` TEXT NOT NULL, `grant_status_key` TEXT NOT NULL, `consumption_status_key` TEXT NOT NULL, `consumption_attempt_count` INTEGER NOT NULL, `last_consumption_attempt_epoch_ms` INTEGER, `created_at_epoch_ms` INTEGER NOT NULL, `updated_at_epoch_ms` INTEGER NOT NULL, PRIMARY KEY(`purchase_token`))")
        // purchase_token is optional here and references billing_purchases with NO ACTION, so once
        // foreign keys are on, a purchase still referenced by an entitlement cannot be deleted,
        // and an entitlement cannot name a token that has no purchase row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `analysis_entitlements` (`entitlement_id` TEXT NOT NULL, `product_id` TEXT NOT NULL, `grant_type_key` TEXT NOT NULL, `purchase_token` TEXT, `availability_status_key` TEXT NOT NULL, `quantity_granted` INTEGER NOT NULL, `quantity_remaining` INTEGER NOT NULL, `quantity_reserved` INTEGER NOT NULL, `created_at_epoch_ms` INTEGER NOT NULL, `updated_at_epoch_ms` INTEGER NOT NULL, PRIMARY KEY(`entitlement_id`), FOREIGN KEY(`purchase_token`) REFERENCES `billing_purchases`(`purchase_token`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_analysis_entitlements_product_id` ON `analysis_entitlements` (`product_id`)")
        // SQLite treats NULLs as distinct in a unique index, so any number of entitlements may
        // have no purchase token, while each non-null token can back at most one entitlement.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_analysis_entitlements_purchase_token` ON `analysis_entitlements` (`purchase_token`)")
        // Every report must name an existing entitlement (entitlement_id is NOT NULL with a NO
        // ACTION reference), so an entitlement that still has reports cannot be deleted while
        // foreign keys are enforced.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `analysis_reports` (`report_id` TEXT NOT NULL, `report_type_key` TEXT NOT NULL, `status_key` TEXT NOT NULL, `entitlement_id` TEXT NOT NULL, `created_at_epoch_ms` INTEGER NOT NULL, `started_at_epoch_ms` INTEGER, `completed_at_epoch_ms` INTEGER, `analysis_start_epoch_ms` INTEGER NOT NULL, `analysis_end_epoch_ms` INTEGER NOT NULL, `input_entry_count` INTEGER NOT NULL, `input_fingerprint` TEXT NOT NULL, `analysis_version` TEXT NOT NULL, `discovery_version` TEXT NOT NULL, `gemini_model` TEXT, `summary` TEXT, `content_schema_version` TEXT NOT NULL, `structured_content_json` TEXT, `provider_classification_json` TEXT, `failure_key` TEXT, `attempt_count` INTEGER NOT NULL, `updated_at_epoch_ms` INTEGER NOT NULL, PRIMARY KEY(`report_id`), FOREIGN KEY(`entitlement_id`) REFERENCES `analysis_entitlements`(`entitlement_id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_analysis_reports_status_key` ON `analysis_reports` (`status_key`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_analysis_reports_created_at_epoch_ms` ON `analysis_reports` (`created_at_epoch_ms`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_analysis_reports_entitlement_id` ON `analysis_reports` (`entitlement_id`)")
        // Room's own bookkeeping table, created with the schema but left out of every table list
        // in this class, so it is neither dropped, cleared nor tracked.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE overwrites the single row with this fixed id on each run, so the
        // stored hash always equals the identity hash given to the delegate constructor; the two
        // literals must change together.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2f5ed7dbe8149cfe70295fbd8a4ecadf')")
      }

      // Drops the fourteen schema tables in the listed order with IF EXISTS, so missing tables are
      // ignored. Indexes go with their tables, and room_master_table is kept; its row is rewritten
      // by the next createAllTables.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `synchronicity_entries`")
        connection.execSQL("DROP TABLE IF EXISTS `tags`")
        connection.execSQL("DROP TABLE IF EXISTS `people`")
        connection.execSQL("DROP TABLE IF EXISTS `entry_tag_cross_ref`")
        connection.execSQL("DROP TABLE IF EXISTS `entry_person_cross_ref`")
        connection.execSQL("DROP TABLE IF EXISTS `custom_event_types`")
        connection.execSQL("DROP TABLE IF EXISTS `custom_sources`")
        connection.execSQL("DROP TABLE IF EXISTS `analysis_discovery_checkpoints`")
        connection.execSQL("DROP TABLE IF EXISTS `common_occurrence_analyses`")
        connection.execSQL("DROP TABLE IF EXISTS `semantic_analyses`")
        connection.execSQL("DROP TABLE IF EXISTS `data_spotlights`")
        connection.execSQL("DROP TABLE IF EXISTS `billing_purchases`")
        connection.execSQL("DROP TABLE IF EXISTS `analysis_entitlements`")
        connection.execSQL("DROP TABLE IF EXISTS `analysis_reports`")
      }

      // No extra work after table creation; seed data or triggers would go here.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on every open of the database, after creation or migration, before DAOs use the
      // connection.
      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up Room's change tracking on this connection so that observers of the tables listed
        // in createInvalidationTracker are notified of writes.
        internalInitInvalidationTracker(connection)
      }

      // Removes Room's FTS content-sync triggers before any migration runs; the shadow-table map
      // in createInvalidationTracker is empty, so this schema declares no FTS tables of its own.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Nothing runs after migrations; validation happens separately in onValidateSchema.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Room runs this after migrations and refuses to open the database when the result is false.
      // Each table is checked in turn: the expected TableInfo is built from literals, the actual
      // one is read from the file, and the first mismatch returns at once, so later tables go
      // unchecked.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // Expected columns keyed by name; Column takes the name, declared type, NOT NULL flag,
        // position in the primary key (0 means not part of it), SQL default text and how the
        // expectation was produced.
        val _columnsSynchronicityEntries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Position 1 marks id as the only primary-key column; a file where id is not the key, or
        // is nullable, fails the comparison.
        _columnsSynchronicityEntries.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("event_at_epoch_ms", TableInfo.Column("event_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("event_zone_id", TableInfo.Column("event_zone_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("created_at_epoch_ms", TableInfo.Column("created_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("modified_at_epoch_ms", TableInfo.Column("modified_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("trigger_event", TableInfo.Column("trigger_event", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("matching_event", TableInfo.Column("matching_event", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("time_gap_category_key", TableInfo.Column("time_gap_category_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull false here matches the nullable INTEGER in createAllTables; a migration that
        // adds this column with NOT NULL would fail validation.
        _columnsSynchronicityEntries.put("custom_time_gap_ms", TableInfo.Column("custom_time_gap_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("type_key", TableInfo.Column("type_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default is given as SQL text including the quotes, exactly as in the DEFAULT clause
        // of createAllTables; a migration that adds matching_type_key must declare the same
        // default.
        _columnsSynchronicityEntries.put("matching_type_key", TableInfo.Column("matching_type_key", "TEXT", true, 0, "'other'", TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("trigger_custom_type", TableInfo.Column("trigger_custom_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("matching_custom_type", TableInfo.Column("matching_custom_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("source_key", TableInfo.Column("source_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("custom_source", TableInfo.Column("custom_source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("significance", TableInfo.Column("significance", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("location_text", TableInfo.Column("location_text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("location_normalized_key", TableInfo.Column("location_normalized_key", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // An empty set means the existing table must have no foreign keys either; adding one in a
        // migration without adding it here makes validation fail.
        val _foreignKeysSynchronicityEntries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSynchronicityEntries: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index takes the index name, the unique flag, the columns in order and one sort order per
        // column; a differently named, differently ordered or unique index in the file counts as a
        // mismatch.
        _indicesSynchronicityEntries.add(TableInfo.Index("index_synchronicity_entries_event_at_epoch_ms_created_at_epoch_ms_id", false, listOf("event_at_epoch_ms", "created_at_epoch_ms", "id"), listOf("ASC", "ASC", "ASC")))
        _indicesSynchronicityEntries.add(TableInfo.Index("index_synchronicity_entries_modified_at_epoch_ms", false, listOf("modified_at_epoch_ms"), listOf("ASC")))
        _indicesSynchronicityEntries.add(TableInfo.Index("index_synchronicity_entries_type_key", false, listOf("type_key"), listOf("ASC")))
        _indicesSynchronicityEntries.add(TableInfo.Index("index_synchronicity_entries_matching_type_key", false, listOf("matching_type_key"), listOf("ASC")))
        _indicesSynchronicityEntries.add(TableInfo.Index("index_synchronicity_entries_source_key", false, listOf("source_key"), listOf("ASC")))
        _indicesSynchronicityEntries.add(TableInfo.Index("index_synchronicity_entries_significance", false, listOf("significance"), listOf("ASC")))
        _indicesSynchronicityEntries.add(TableInfo.Index("index_synchronicity_entries_time_gap_category_key", false, listOf("time_gap_category_key"), listOf("ASC")))
        _indicesSynchronicityEntries.add(TableInfo.Index("index_synchronicity_entries_location_normalized_key", false, listOf("location_normalized_key"), listOf("ASC")))
        // Bundles the expected columns, foreign keys and indexes under the table name for a single
        // equality check.
        val _infoSynchronicityEntries: TableInfo = TableInfo("synchronicity_entries", _columnsSynchronicityEntries, _foreignKeysSynchronicityEntries, _indicesSynchronicityEntries)
        // Reads the live table's structure from the connection; for a missing table the result has
        // no columns and so never equals the expectation.
        val _existingSynchronicityEntries: TableInfo = read(connection, "synchronicity_entries")
        // Example: if a migration created synchronicity_entries without
        // index_synchronicity_entries_significance, the index sets differ and the failure message
        // prints both the expected and the found structure for comparison.
        if (!_infoSynchronicityEntries.equals(_existingSynchronicityEntries)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |synchronicity_entries(com.dalvano.app.data.local.entity.SynchronicityEntryEntity).
              | Expected:
              |${_infoSynchronicityEntries}
              | Found:
              |${_existingSynchronicityEntries}
              """.trimMargin())
        }
        // Tags must have exactly two non-null text columns with normalized_key as the sole key,
        // and no foreign keys or indexes.
        val _columnsTags: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTags.put("normalized_key", TableInfo.Column("normalized_key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTags.put("display_name", TableInfo.Column("display_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTags: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTags: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTags: TableInfo = TableInfo("tags", _columnsTags, _foreignKeysTags, _indicesTags)
        val _existingTags: TableInfo = read(connection, "tags")
        if (!_infoTags.equals(_existingTags)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |tags(com.dalvano.app.data.local.entity.TagEntity).
              | Expected:
              |${_infoTags}
              | Found:
              |${_existingTags}
              """.trimMargin())
        }
        // Same two-column shape as tags, checked for the people table.
        val _columnsPeople: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPeople.put("normalized_key", TableInfo.Column("normalized_key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPeople.put("display_name", TableInfo.Column("display_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPeople: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPeople: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPeople: TableInfo = TableInfo("people", _columnsPeople, _foreignKeysPeople, _indicesPeople)
        val _existingPeople: TableInfo = read(connection, "people")
        if (!_infoPeople.equals(_existingPeople)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |people(com.dalvano.app.data.local.entity.PersonEntity).
              | Expected:
              |${_infoPeople}
              | Found:
              |${_existingPeople}
              """.trimMargin())
        }
        // Composite key: entry_id is primary-key position 1 and normalized_key position 2,
        // matching PRIMARY KEY(`entry_id`, `normalized_key`); swapping the order in a migration
        // fails validation.
        val _columnsEntryTagCrossRef: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEntryTagCrossRef.put("entry_id", TableInfo.Column("entry_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEntryTagCrossRef.put("normalized_key", TableInfo.Column("normalized_key", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEntryTagCrossRef.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEntryTagCrossRef: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // ForeignKey takes the referenced table, the ON DELETE action, the ON UPDATE action, the
        // local columns and the referenced columns; here deleting an entry cascades while updates
        // take no action.
        _foreignKeysEntryTagCrossRef.add(TableInfo.ForeignKey("synchronicity_entries", "CASCADE", "NO ACTION", listOf("entry_id"), listOf("id")))
        _foreignKeysEntryTagCrossRef.add(TableInfo.ForeignKey("tags", "CASCADE", "NO ACTION", listOf("normalized_key"), listOf("normalized_key")))
        val _indicesEntryTagCrossRef: MutableSet<TableInfo.Index> = mutableSetOf()
        // true marks the entry/position index as unique, mirroring CREATE UNIQUE INDEX; a plain
        // index with the same name and columns would not match.
        _indicesEntryTagCrossRef.add(TableInfo.Index("index_entry_tag_cross_ref_entry_id_position", true, listOf("entry_id", "position"), listOf("ASC", "ASC")))
        _indicesEntryTagCrossRef.add(TableInfo.Index("index_entry_tag_cross_ref_normalized_key_entry_id", false, listOf("normalized_key", "entry_id"), listOf("ASC", "ASC")))
        val _infoEntryTagCrossRef: TableInfo = TableInfo("entry_tag_cross_ref", _columnsEntryTagCrossRef, _foreignKeysEntryTagCrossRef, _indicesEntryTagCrossRef)
        val _existingEntryTagCrossRef: TableInfo = read(connection, "entry_tag_cross_ref")
        if (!_infoEntryTagCrossRef.equals(_existingEntryTagCrossRef)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |entry_tag_cross_ref(com.dalvano.app.data.local.entity.EntryTagCrossRefEntity).
              | Expected:
              |${_infoEntryTagCrossRef}
              | Found:
              |${_existingEntryTagCrossRef}
              """.trimMargin())
        }
        // People links are checked with the same key positions, cascading references and index
        // pair as tag links.
        val _columnsEntryPersonCrossRef: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEntryPersonCrossRef.put("entry_id", TableInfo.Column("entry_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEntryPersonCrossRef.put("normalized_key", TableInfo.Column("normalized_key", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEntryPersonCrossRef.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEntryPersonCrossRef: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysEntryPersonCrossRef.add(TableInfo.ForeignKey("synchronicity_entries", "CASCADE", "NO ACTION", listOf("entry_id"), listOf("id")))
        _foreignKeysEntryPersonCrossRef.add(TableInfo.ForeignKey("people", "CASCADE", "NO ACTION", listOf("normalized_key"), listOf("normalized_key")))
        val _indicesEntryPersonCrossRef: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesEntryPersonCrossRef.add(TableInfo.Index("index_entry_person_cross_ref_entry_id_position", true, listOf("entry_id", "position"), listOf("ASC", "ASC")))
        _indicesEntryPersonCrossRef.add(TableInfo.Index("index_entry_person_cross_ref_normalized_key_entry_id", false, listOf("normalized_key", "entry_id"), listOf("ASC", "ASC")))
        val _infoEntryPersonCrossRef: TableInfo = TableInfo("entry_person_cross_ref", _columnsEntryPersonCrossRef, _foreignKeysEntryPersonCrossRef, _indicesEntryPersonCrossRef)
        val _existingEntryPersonCrossRef: TableInfo = read(connection, "entry_person_cross_ref")
        if (!_infoEntryPersonCrossRef.equals(_existingEntryPersonCrossRef)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |entry_person_cross_ref(com.dalvano.app.data.local.entity.EntryPersonCrossRefEntity).
              | Expected:
              |${_infoEntryPersonCrossRef}
              | Found:
              |${_existingEntryPersonCrossRef}
              """.trimMargin())
        }
        // Custom event types must keep the plain key and display-name shape.
        val _columnsCustomEventTypes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCustomEventTypes.put("normalized_key", TableInfo.Column("normalized_key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomEventTypes.put("display_name", TableInfo.Column("display_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCustomEventTypes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCustomEventTypes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCustomEventTypes: TableInfo = TableInfo("custom_event_types", _columnsCustomEventTypes, _foreignKeysCustomEventTypes, _indicesCustomEventTypes)
        val _existingCustomEventTypes: TableInfo = read(connection, "custom_event_types")
        if (!_infoCustomEventTypes.equals(_existingCustomEventTypes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |custom_event_types(com.dalvano.app.data.local.entity.CustomEventTypeEntity).
              | Expected:
              |${_infoCustomEventTypes}
              | Found:
              |${_existingCustomEventTypes}
              """.trimMargin())
        }
        // Custom sources are checked with the same two-column shape.
        val _columnsCustomSources: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCustomSources.put("normalized_key", TableInfo.Column("normalized_key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomSources.put("display_name", TableInfo.Column("display_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCustomSources: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCustomSources: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCustomSources: TableInfo = TableInfo("custom_sources", _columnsCustomSources, _foreignKeysCustomSources, _indicesCustomSources)
        val _existingCustomSources: TableInfo = read(connection, "custom_sources")
        if (!_infoCustomSources.equals(_existingCustomSources)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |custom_sources(com.dalvano.app.data.local.entity.CustomSourceEntity).
              | Expected:
              |${_infoCustomSources}
              | Found:
              |${_existingCustomSources}
              """.trimMargin())
        }
        // Checkpoint columns mix INTEGER counts, REAL measures and one nullable REAL
        // (robustness_score); a change to any type or nullability has to appear both here and in
        // createAllTables.
        val _columnsAnalysisDiscoveryCheckpoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAnalysisDiscoveryCheckpoints.put("pattern_id", TableInfo.Column("pattern_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisDiscoveryCheckpoints.put("pattern_key", TableInfo.Column("pattern_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisDiscoveryCheckpoints.put("pattern_type_key", TableInfo.Column("pattern_type_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisDiscoveryCheckpoints.put("discovered_at_epoch_ms", TableInfo.Column("discovered_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisDiscoveryCheckpoints.put("training_entry_count", TableInfo.Column("training_entry_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisDiscoveryCheckpoints.put("source_version", TableInfo.Column("source_version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisDiscoveryCheckpoints.put("observed_count", TableInfo.Column("observed_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisDiscoveryCheckpoints.put("expected_count", TableInfo.Column("expected_count", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisDiscoveryCheckpoints.put("lift", TableInfo.Column("lift", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisDiscoveryCheckpoints.put("effect_size", TableInfo.Column("effect_size", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisDiscoveryCheckpoints.put("adjusted_probability", TableInfo.Column("adjusted_probability", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisDiscoveryCheckpoints.put("robustness_score", TableInfo.Column("robustness_score", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisDiscoveryCheckpoints.put("recurrence_span_days", TableInfo.Column("recurrence_span_days", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAnalysisDiscoveryCheckpoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAnalysisDiscoveryCheckpoints: MutableSet<TableInfo.Index> = mutableSetOf()
        // The unique pattern_key index is part of the expectation, so dropping its uniqueness in a
        // migration fails validation.
        _indicesAnalysisDiscoveryCheckpoints.add(TableInfo.Index("index_analysis_discovery_checkpoints_pattern_key", true, listOf("pattern_key"), listOf("ASC")))
        _indicesAnalysisDiscoveryCheckpoints.add(TableInfo.Index("index_analysis_discovery_checkpoints_discovered_at_epoch_ms", false, listOf("discovered_at_epoch_ms"), listOf("ASC")))
        val _infoAnalysisDiscoveryCheckpoints: TableInfo = TableInfo("analysis_discovery_checkpoints", _columnsAnalysisDiscoveryCheckpoints, _foreignKeysAnalysisDiscoveryCheckpoints, _indicesAnalysisDiscoveryCheckpoints)
        val _existingAnalysisDiscoveryCheckpoints: TableInfo = read(connection, "analysis_discovery_checkpoints")
        if (!_infoAnalysisDiscoveryCheckpoints.equals(_existingAnalysisDiscoveryCheckpoints)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |analysis_discovery_checkpoints(com.dalvano.app.data.local.entity.AnalysisDiscoveryCheckpointEntity).
              | Expected:
              |${_infoAnalysisDiscoveryCheckpoints}
              | Found:
              |${_existingAnalysisDiscoveryCheckpoints}
              """.trimMargin())
        }
        // Each nullable score is paired with a required confidence column; the expectation encodes
        // exactly which side may be null.
        val _columnsCommonOccurrenceAnalyses: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCommonOccurrenceAnalyses.put("entry_id", TableInfo.Column("entry_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("common_occurrence_score", TableInfo.Column("common_occurrence_score", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("word_commonness_score", TableInfo.Column("word_commonness_score", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("word_commonness_confidence", TableInfo.Column("word_commonness_confidence", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("opportunity_score", TableInfo.Column("opportunity_score", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("opportunity_confidence", TableInfo.Column("opportunity_confidence", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("semantic_dependence_score", TableInfo.Column("semantic_dependence_score", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("semantic_dependence_confidence", TableInfo.Column("semantic_dependence_confidence", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("source_exposure_score", TableInfo.Column("source_exposure_score", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("source_exposure_confidence", TableInfo.Column("source_exposure_confidence", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("analysis_confidence", TableInfo.Column("analysis_confidence", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("classification_key", TableInfo.Column("classification_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("information_value_key", TableInfo.Column("information_value_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("explanation", TableInfo.Column("explanation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("factor_keys", TableInfo.Column("factor_keys", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("analyzer_version", TableInfo.Column("analyzer_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("dataset_version", TableInfo.Column("dataset_version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("model_version", TableInfo.Column("model_version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("used_semantic_model", TableInfo.Column("used_semantic_model", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("fingerprint", TableInfo.Column("fingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("source_history_version", TableInfo.Column("source_history_version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("analyzed_at_epoch_ms", TableInfo.Column("analyzed_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCommonOccurrenceAnalyses: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The single cascading reference to synchronicity_entries is what removes analysis rows
        // together with their entry.
        _foreignKeysCommonOccurrenceAnalyses.add(TableInfo.ForeignKey("synchronicity_entries", "CASCADE", "NO ACTION", listOf("entry_id"), listOf("id")))
        val _indicesCommonOccurrenceAnalyses: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCommonOccurrenceAnalyses.add(TableInfo.Index("index_common_occurrence_analyses_analyzed_at_epoch_ms", false, listOf("analyzed_at_epoch_ms"), listOf("ASC")))
        val _infoCommonOccurrenceAnalyses: TableInfo = TableInfo("common_occurrence_analyses", _columnsCommonOccurrenceAnalyses, _foreignKeysCommonOccurrenceAnalyses, _indicesCommonOccurrenceAnalyses)
        val _existingCommonOccurrenceAnalyses: TableInfo = read(connection, "common_occurrence_analyses")
        if (!_infoCommonOccurrenceAnalyses.equals(_existingCommonOccurrenceAnalyses)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |common_occurrence_analyses(com.dalvano.app.data.local.entity.CommonOccurrenceAnalysisEntity).
              | Expected:
              |${_infoCommonOccurrenceAnalyses}
              | Found:
              |${_existingCommonOccurrenceAnalyses}
              """.trimMargin())
        }
        // Result columns are nullable and only the status, fingerprint and attempt bookkeeping are
        // required, matching the CREATE statement for semantic_analyses.
        val _columnsSemanticAnalyses: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSemanticAnalyses.put("entry_id", TableInfo.Column("entry_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("status_key", TableInfo.Column("status_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("input_fingerprint", TableInfo.Column("input_fingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("content_json", TableInfo.Column("content_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("analysis_version", TableInfo.Column("analysis_version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("prompt_version", TableInfo.Column("prompt_version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("schema_version", TableInfo.Column("schema_version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("model", TableInfo.Column("model", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("analyzed_at_epoch_ms", TableInfo.Column("analyzed_at_epoch_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("match_strength", TableInfo.Column("match_strength", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("expectedness_key", TableInfo.Column("expectedness_key", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("exposure_opportunity_key", TableInfo.Column("exposure_opportunity_key", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("commonness_class_key", TableInfo.Column("commonness_class_key", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("metric_engine_version", TableInfo.Column("metric_engine_version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("commonness_engine_version", TableInfo.Column("commonness_engine_version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("metric_calculated_at_epoch_ms", TableInfo.Column("metric_calculated_at_epoch_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("failure_key", TableInfo.Column("failure_key", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("attempt_count", TableInfo.Column("attempt_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("last_attempt_at_epoch_ms", TableInfo.Column("last_attempt_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSemanticAnalyses: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Cascades from synchronicity_entries like the common-occurrence table.
        _foreignKeysSemanticAnalyses.add(TableInfo.ForeignKey("synchronicity_entries", "CASCADE", "NO ACTION", listOf("entry_id"), listOf("id")))
        val _indicesSemanticAnalyses: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSemanticAnalyses.add(TableInfo.Index("index_semantic_analyses_status_key", false, listOf("status_key"), listOf("ASC")))
        _indicesSemanticAnalyses.add(TableInfo.Index("index_semantic_analyses_analyzed_at_epoch_ms", false, listOf("analyzed_at_epoch_ms"), listOf("ASC")))
        val _infoSemanticAnalyses: TableInfo = TableInfo("semantic_analyses", _columnsSemanticAnalyses, _foreignKeysSemanticAnalyses, _indicesSemanticAnalyses)
        val _existingSemanticAnalyses: TableInfo = read(connection, "semantic_analyses")
        if (!_infoSemanticAnalyses.equals(_existingSemanticAnalyses)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |semantic_analyses(com.dalvano.app.data.local.entity.SemanticAnalysisEntity).
              | Expected:
              |${_infoSemanticAnalyses}
              | Found:
              |${_existingSemanticAnalyses}
              """.trimMargin())
        }
        // singleton_id is the INTEGER primary key here, while source_entry_id is a separate
        // required column with its own index.
        val _columnsDataSpotlights: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDataSpotlights.put("singleton_id", TableInfo.Column("singleton_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDataSpotlights.put("source_entry_id", TableInfo.Column("source_entry_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDataSpotlights.put("status_key", TableInfo.Column("status_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDataSpotlights.put("input_fingerprint", TableInfo.Column("input_fingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDataSpotlights.put("statement", TableInfo.Column("statement", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDataSpotlights.put("model", TableInfo.Column("model", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDataSpotlights.put("prompt_version", TableInfo.Column("prompt_version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDataSpotlights.put("schema_version", TableInfo.Column("schema_version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDataSpotlights.put("generated_at_epoch_ms", TableInfo.Column("generated_at_epoch_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDataSpotlights.put("failure_key", TableInfo.Column("failure_key", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDataSpotlights.put("attempt_count", TableInfo.Column("attempt_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDataSpotlights.put("last_attempt_at_epoch_ms", TableInfo.Column("last_attempt_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDataSpotlights: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The reference goes from source_entry_id to the entry id, so the cascade follows the
        // spotlight's source entry, not its key.
        _foreignKeysDataSpotlights.add(TableInfo.ForeignKey("synchronicity_entries", "CASCADE", "NO ACTION", listOf("source_entry_id"), listOf("id")))
        val _indicesDataSpotlights: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDataSpotlights.add(TableInfo.Index("index_data_spotlights_source_entry_id", false, listOf("source_entry_id"), listOf("ASC")))
        val _infoDataSpotlights: TableInfo = TableInfo("data_spotlights", _columnsDataSpotlights, _foreignKeysDataSpotlights, _indicesDataSpotlights)
        val _existingDataSpotlights: TableInfo = read(connection, "data_spotlights")
        if (!_infoDataSpotlights.equals(_existingDataSpotlights)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |data_spotlights(com.dalvano.app.data.local.entity.DataSpotlightEntity).
              | Expected:
              |${_infoDataSpotlights}
              | Found:
              |${_existingDataSpotlights}
              """.trimMargin())
        }
        // No foreign keys or indexes are expected beyond the primary key on purchase_token.
        val _columnsBillingPurchases: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBillingPurchases.put("purchase_token", TableInfo.Column("purchase_token", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingPurchases.put("product_id", TableInfo.Column("product_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingPurchases.put("purchase_time_epoch_ms", TableInfo.Column("purchase_time_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingPurchases.put("order_id", TableInfo.Column("order_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingPurchases.put("purchase_state_key", TableInfo.Column("purchase_state_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingPurchases.put("grant_status_key", TableInfo.Column("grant_status_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingPurchases.put("consumption_status_key", TableInfo.Column("consumption_status_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingPurchases.put("consumption_attempt_count", TableInfo.Column("consumption_attempt_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingPurchases.put("last_consumption_attempt_epoch_ms", TableInfo.Column("last_consumption_attempt_epoch_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingPurchases.put("created_at_epoch_ms", TableInfo.Column("created_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingPurchases.put("updated_at_epoch_ms", TableInfo.Column("updated_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBillingPurchases: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBillingPurchases: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBillingPurchases: TableInfo = TableInfo("billing_purchases", _columnsBillingPurchases, _foreignKeysBillingPurchases, _indicesBillingPurchases)
        val _existingBillingPurchases: TableInfo = read(connection, "billing_purchases")
        if (!_infoBillingPurchases.equals(_existingBillingPurchases)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |billing_purchases(com.dalvano.app.data.local.entity.BillingPurchaseEntity).
              | Expected:
              |${_infoBillingPurchases}
              | Found:
              |${_existingBillingPurchases}
              """.trimMargin())
        }
        // Quantity columns are required INTEGERs; purchase_token is the only nullable reference
        // column.
        val _columnsAnalysisEntitlements: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAnalysisEntitlements.put("entitlement_id", TableInfo.Column("entitlement_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisEntitlements.put("product_id", TableInfo.Column("product_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisEntitlements.put("grant_type_key", TableInfo.Column("grant_type_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisEntitlements.put("purchase_token", TableInfo.Column("purchase_token", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisEntitlements.put("availability_status_key", TableInfo.Column("availability_status_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisEntitlements.put("quantity_granted", TableInfo.Column("quantity_granted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisEntitlements.put("quantity_remaining", TableInfo.Column("quantity_remaining", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisEntitlements.put("quantity_reserved", TableInfo.Column("quantity_reserved", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisEntitlements.put("created_at_epoch_ms", TableInfo.Column("created_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisEntitlements.put("updated_at_epoch_ms", TableInfo.Column("updated_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAnalysisEntitlements: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Both actions are NO ACTION, so deleting or re-keying a purchase row is refused when an
        // entitlement still points at it.
        _foreignKeysAnalysisEntitlements.add(TableInfo.ForeignKey("billing_purchases", "NO ACTION", "NO ACTION", listOf("purchase_token"), listOf("purchase_token")))
        val _indicesAnalysisEntitlements: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAnalysisEntitlements.add(TableInfo.Index("index_analysis_entitlements_product_id", false, listOf("product_id"), listOf("ASC")))
        // Unique flag true mirrors the unique purchase-token index in createAllTables.
        _indicesAnalysisEntitlements.add(TableInfo.Index("index_analysis_entitlements_purchase_token", true, listOf("purchase_token"), listOf("ASC")))
        val _infoAnalysisEntitlements: TableInfo = TableInfo("analysis_entitlements", _columnsAnalysisEntitlements, _foreignKeysAnalysisEntitlements, _indicesAnalysisEntitlements)
        val _existingAnalysisEntitlements: TableInfo = read(connection, "analysis_entitlements")
        if (!_infoAnalysisEntitlements.equals(_existingAnalysisEntitlements)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |analysis_entitlements(com.dalvano.app.data.local.entity.AnalysisEntitlementEntity).
              | Expected:
              |${_infoAnalysisEntitlements}
              | Found:
              |${_existingAnalysisEntitlements}
              """.trimMargin())
        }
        // Report timing columns started_at and completed_at are nullable, while the analysis
        // window, input count and fingerprint are required at insert time.
        val _columnsAnalysisReports: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAnalysisReports.put("report_id", TableInfo.Column("report_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("report_type_key", TableInfo.Column("report_type_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("status_key", TableInfo.Column("status_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("entitlement_id", TableInfo.Column("entitlement_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("created_at_epoch_ms", TableInfo.Column("created_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("started_at_epoch_ms", TableInfo.Column("started_at_epoch_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("completed_at_epoch_ms", TableInfo.Column("completed_at_epoch_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("analysis_start_epoch_ms", TableInfo.Column("analysis_start_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("analysis_end_epoch_ms", TableInfo.Column("analysis_end_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("input_entry_count", TableInfo.Column("input_entry_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("input_fingerprint", TableInfo.Column("input_fingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("analysis_version", TableInfo.Column("analysis_version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("discovery_version", TableInfo.Column("discovery_version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("gemini_model", TableInfo.Column("gemini_model", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("summary", TableInfo.Column("summary", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("content_schema_version", TableInfo.Column("content_schema_version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("structured_content_json", TableInfo.Column("structured_content_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("provider_classification_json", TableInfo.Column("provider_classification_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("failure_key", TableInfo.Column("failure_key", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("attempt_count", TableInfo.Column("attempt_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("updated_at_epoch_ms", TableInfo.Column("updated_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAnalysisReports: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // NO ACTION on both delete and update, matching the reference to analysis_entitlements in
        // the CREATE statement.
        _foreignKeysAnalysisReports.add(TableInfo.ForeignKey("analysis_entitlements", "NO ACTION", "NO ACTION", listOf("entitlement_id"), listOf("entitlement_id")))
        val _indicesAnalysisReports: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAnalysisReports.add(TableInfo.Index("index_analysis_reports_status_key", false, listOf("status_key"), listOf("ASC")))
        _indicesAnalysisReports.add(TableInfo.Index("index_analysis_reports_created_at_epoch_ms", false, listOf("created_at_epoch_ms"), listOf("ASC")))
        // Index on entitlement_id for finding the reports tied to one entitlement.
        _indicesAnalysisReports.add(TableInfo.Index("index_analysis_reports_entitlement_id", false, listOf("entitlement_id"), listOf("ASC")))
        val _infoAnalysisReports: TableInfo = TableInfo("analysis_reports", _columnsAnalysisReports, _foreignKeysAnalysisReports, _indicesAnalysisReports)
        val _existingAnalysisReports: TableInfo = read(connection, "analysis_reports")
        if (!_infoAnalysisReports.equals(_existingAnalysisReports)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |analysis_reports(com.dalvano.app.data.local.entity.AnalysisReportEntity).
              | Expected:
              |${_infoAnalysisReports}
              | Found:
              |${_existingAnalysisReports}
              """.trimMargin())
        }
        // Reached only when all fourteen tables matched; a null message goes with success.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    // Room keeps this delegate for the lifetime of the database object.
    return _openDelegate
  }

  /**
   * Builds the tracker Room uses to tell observers which tables changed after a write.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Empty because no FTS shadow tables exist in this schema.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    // Empty because the schema declares no views.
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Lists every schema table, so writes to any of them notify observers; a new table left out of
    // this list would never trigger observed queries to refresh.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "synchronicity_entries", "tags", "people", "entry_tag_cross_ref", "entry_person_cross_ref", "custom_event_types", "custom_sources", "analysis_discovery_checkpoints", "common_occurrence_analyses", "semantic_analyses", "data_spotlights", "billing_purchases", "analysis_entitlements", "analysis_reports")
  }

  /**
   * Deletes all rows from every schema table while keeping the tables, indexes and
   * room_master_table.
   */
  public override fun clearAllTables() {
    // The true flag tells Room the schema has foreign keys, so it defers their checks until the
    // clearing transaction ends; that lets the tables be emptied in this listed order even where a
    // parent table comes before a child that references it.
    super.performClear(true, "synchronicity_entries", "tags", "people", "entry_tag_cross_ref", "entry_person_cross_ref", "custom_event_types", "custom_sources", "analysis_discovery_checkpoints", "common_occurrence_analyses", "semantic_analyses", "data_spotlights", "analysis_entitlements", "billing_purchases", "analysis_reports")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports through
   * getRequiredConverters, so Room knows which type converters each DAO depends on.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(EntryDao::class, EntryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AnalysisCheckpointDao::class, AnalysisCheckpointDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CommonOccurrenceAnalysisDao::class, CommonOccurrenceAnalysisDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SemanticAnalysisDao::class, SemanticAnalysisDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DataSpotlightDao::class, DataSpotlightDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BillingDao::class, BillingDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AnalysisReportDao::class, AnalysisReportDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so the set is empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no migrations; moving an older file to version 10 is not handled by auto-migration
   * here and depends on migrations registered when the database is built.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Forces the lazy holder, creating EntryDao_Impl on first use and returning that same object on
   * later calls.
   */
  public override fun entryDao(): EntryDao = _entryDao.value

  /**
   * Same lazy behaviour for the checkpoint DAO.
   */
  public override fun analysisCheckpointDao(): AnalysisCheckpointDao = _analysisCheckpointDao.value

  /**
   * Same lazy behaviour for the common-occurrence DAO.
   */
  public override fun commonOccurrenceAnalysisDao(): CommonOccurrenceAnalysisDao = _commonOccurrenceAnalysisDao.value

  /**
   * Same lazy behaviour for the semantic-analysis DAO.
   */
  public override fun semanticAnalysisDao(): SemanticAnalysisDao = _semanticAnalysisDao.value

  /**
   * Same lazy behaviour for the data-spotlight DAO.
   */
  public override fun dataSpotlightDao(): DataSpotlightDao = _dataSpotlightDao.value

  /**
   * Same lazy behaviour for the billing DAO.
   */
  public override fun billingDao(): BillingDao = _billingDao.value

  /**
   * Same lazy behaviour for the analysis-report DAO.
   */
  public override fun analysisReportDao(): AnalysisReportDao = _analysisReportDao.value
}
