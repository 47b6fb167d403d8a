package com.dalvano.app.data.local

import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

abstract class SyncPointDatabase : RoomDatabase() {
    abstract fun entryDao(): EntryDao
    abstract fun analysisCheckpointDao(): AnalysisCheckpointDao
    abstract fun analysisReportDao(): AnalysisReportDao
    abstract fun dataSpotlightDao(): DataSpotlightDao
    abstract fun semanticAnalysisDao(): SemanticAnalysisDao
    abstract fun commonOccurrenceAnalysisDao(): CommonOccurrenceAnalysisDao
    abstract fun billingDao(): BillingDao

    /**
     * Holds the Migration objects and the private schema helpers they share, so they can be
     * reached without a database instance.
     */
    companion object {
        /**
         * Adds matching_type_key as NOT NULL with DEFAULT 'other'; SQLite needs a non-null default
         * to add a NOT NULL column, so every existing row reads 'other' after this step.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE synchronicity_entries ADD COLUMN matching_type_key TEXT NOT NULL DEFAULT 'other'",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_synchronicity_entries_matching_type_key " +
                        "ON synchronicity_entries (matching_type_key)",
                )
            }
        }

        /**
         * The two new entry columns are nullable, so existing rows simply hold NULL and need no
         * default; custom_event_types allows one row per normalized_key.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS custom_event_types (" +
                        "normalized_key TEXT NOT NULL, " +
                        "display_name TEXT NOT NULL, " +
                        "PRIMARY KEY(normalized_key)" +
                        ")",
                )
                // SQLite's ADD COLUMN has no IF NOT EXISTS form, so running this statement on a
                // table that already has the column fails with a duplicate-column error; unlike
                // createCustomSourceSchema, this step does not check with hasColumn first.
                db.execSQL("ALTER TABLE synchronicity_entries ADD COLUMN trigger_custom_type TEXT")
                db.execSQL("ALTER TABLE synchronicity_entries ADD COLUMN matching_custom_type TEXT")
            }
        }

        /**
         * Rows are keyed by pattern_id, while the unique index below also limits the table to one
         * row per pattern_key. robustness_score is the only nullable metric.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS analysis_discovery_checkpoints (" +
                        "pattern_id TEXT NOT NULL, " +
                        "pattern_key TEXT NOT NULL, " +
                        "pattern_type_key TEXT NOT NULL, " +
                        "discovered_at_epoch_ms INTEGER NOT NULL, " +
                        "training_entry_count INTEGER NOT NULL, " +
                        "source_version TEXT NOT NULL, " +
                        "observed_count INTEGER NOT NULL, " +
                        "expected_count REAL NOT NULL, " +
                        "lift REAL NOT NULL, " +
                        "effect_size REAL NOT NULL, " +
                        "adjusted_probability REAL NOT NULL, " +
                        "robustness_score REAL, " +
                        "recurrence_span_days INTEGER NOT NULL, " +
                        "PRIMARY KEY(pattern_id)" +
                        ")",
                )
                // Because this index is unique, inserting a second row with an existing
                // pattern_key is rejected even if its pattern_id is new.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "index_analysis_discovery_checkpoints_pattern_key " +
                        "ON analysis_discovery_checkpoints (pattern_key)",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS " +
                        "index_analysis_discovery_checkpoints_discovered_at_epoch_ms " +
                        "ON analysis_discovery_checkpoints (discovered_at_epoch_ms)",
                )
            }
        }

        /**
         * Adds the custom_sources table and the custom_source column on entries.
         */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                createCustomSourceSchema(db)
            }
        }

        /**
         * Calls createCustomSourceSchema again. A database that already passed through 4→5 keeps
         * its table because of IF NOT EXISTS and keeps its column because of the hasColumn guard,
         * while a database without them gains both.
         */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                createCustomSourceSchema(db)
                createCommonOccurrenceSchema(db)
            }
        }

        /**
         * The drop is needed because CREATE TABLE IF NOT EXISTS would otherwise keep the old table
         * with its used_local_model column. All rows stored in common_occurrence_analyses are
         * discarded, and the table is recreated empty with used_semantic_model.
         */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("DROP TABLE IF EXISTS common_occurrence_analyses")
                createCommonOccurrenceSchema(db, usedModelColumn = "used_semantic_model")
            }
        }

        /**
         * Adds semantic_analyses and its indexes.
         */
        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                createSemanticAnalysisSchema(db)
            }
        }

        /**
         * Adds the data_spotlights table and its index.
         */
        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                createDataSpotlightSchema(db)
            }
        }

        /**
         * Adds the purchase, entitlement and report tables with their indexes.
         */
        val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                createBillingSchema(db)
            }
        }

        /**
         * Both the table creation and the column addition are safe to repeat: the first uses IF
         * NOT EXISTS and the second is skipped when the column is present.
         */
        private fun createCustomSourceSchema(db: SupportSQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS custom_sources (" +
                    "normalized_key TEXT NOT NULL, " +
                    "display_name TEXT NOT NULL, " +
                    "PRIMARY KEY(normalized_key)" +
                    ")",
            )
            // For example, on a database migrated 4→5→6, the 5→6 call finds custom_source already
            // present and skips the ALTER.
            if (!db.hasColumn("synchronicity_entries", "custom_source")) {
                db.execSQL("ALTER TABLE synchronicity_entries ADD COLUMN custom_source TEXT")
            }
        }

        // The name of the model flag column differs between schema versions.
        private fun createCommonOccurrenceSchema(
            db: SupportSQLiteDatabase,
            usedModelColumn: String = "used_local_model",
        ) {
            // The column name is spliced in through a string template. With the default, the line
            // becomes "used_local_model INTEGER NOT NULL", and the 6→7 call yields
            // "used_semantic_model INTEGER NOT NULL". entry_id is both the primary key and a
            // foreign key, so each entry has at most one analysis row, and that row is removed
            // with the entry when foreign keys are enforced.
            db.execSQL(
                """
                    CREATE TABLE IF NOT EXISTS common_occurrence_analyses (
                        entry_id TEXT NOT NULL,
                        common_occurrence_score INTEGER,
                        word_commonness_score REAL,
                        word_commonness_confidence REAL NOT NULL,
                        opportunity_score REAL,
                        opportunity_confidence REAL NOT NULL,
                        semantic_dependence_score REAL,
                        semantic_dependence_confidence REAL NOT NULL,
                        source_exposure_score REAL,
                        source_exposure_confidence REAL NOT NULL,
                        analysis_confidence REAL NOT NULL,
                        classification_key TEXT NOT NULL,
                        information_value_key TEXT NOT NULL,
                        explanation TEXT NOT NULL,
                        factor_keys TEXT NOT NULL,
                        analyzer_version INTEGER NOT NULL,
                        dataset_version TEXT NOT NULL,
                        model_version TEXT,
                        $usedModelColumn INTEGER NOT NULL,
                        fingerprint TEXT NOT NULL,
                        source_history_version TEXT NOT NULL,
                        analyzed_at_epoch_ms INTEGER NOT NULL,
                        PRIMARY KEY(entry_id),
                        FOREIGN KEY(entry_id) REFERENCES synchronicity_entries(id)
                            ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                """.trimIndent(),
            )
            // Lets queries filter or order analyses by analysis time without a full table scan.
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS index_common_occurrence_analyses_analyzed_at_epoch_ms " +
                    "ON common_occurrence_analyses (analyzed_at_epoch_ms)",
            )
        }

        /**
         * One row per entry. Only entry_id, status_key, input_fingerprint, attempt_count and
         * last_attempt_at_epoch_ms are NOT NULL, so a row can record an attempt while every result
         * column is still NULL.
         */
        private fun createSemanticAnalysisSchema(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS semantic_analyses (
                    entry_id TEXT NOT NULL,
                    status_key TEXT NOT NULL,
                    input_fingerprint TEXT NOT NULL,
                    content_json TEXT,
                    analysis_version TEXT,
                    prompt_version TEXT,
                    schema_version TEXT,
                    model TEXT,
                    analyzed_at_epoch_ms INTEGER,
                    match_strength INTEGER,
                    expectedness_key TEXT,
                    exposure_opportunity_key TEXT,
                    commonness_class_key TEXT,
                    metric_engine_version TEXT,
                    commonness_engine_version TEXT,
                    metric_calculated_at_epoch_ms INTEGER,
                    failure_key TEXT,
                    attempt_count INTEGER NOT NULL,
                    last_attempt_at_epoch_ms INTEGER NOT NULL,
                    PRIMARY KEY(entry_id),
                    FOREIGN KEY(entry_id) REFERENCES synchronicity_entries(id)
                        ON UPDATE NO ACTION ON DELETE CASCADE
                )
                """.trimIndent(),
            )
            // Indexes status_key so rows in a given status can be selected without scanning the
            // table.
            db.execSQL("CREATE INDEX IF NOT EXISTS index_semantic_analyses_status_key ON semantic_analyses (status_key)")
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS index_semantic_analyses_analyzed_at_epoch_ms " +
                    "ON semantic_analyses (analyzed_at_epoch_ms)",
            )
        }

        /**
         * The primary key is singleton_id, not the entry id. source_entry_id cascades, so deleting
         * the referenced entry deletes the spotlight row when foreign keys are enforced.
         */
        private fun createDataSpotlightSchema(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS data_spotlights (
                    singleton_id INTEGER NOT NULL,
                    source_entry_id TEXT NOT NULL,
                    status_key TEXT NOT NULL,
                    input_fingerprint TEXT NOT NULL,
                    statement TEXT,
                    model TEXT,
                    prompt_version TEXT,
                    schema_version TEXT,
                    generated_at_epoch_ms INTEGER,
                    failure_key TEXT,
                    attempt_count INTEGER NOT NULL,
                    last_attempt_at_epoch_ms INTEGER NOT NULL,
                    PRIMARY KEY(singleton_id),
                    FOREIGN KEY(source_entry_id) REFERENCES synchronicity_entries(id)
                        ON UPDATE NO ACTION ON DELETE CASCADE
                )
                """.trimIndent(),
            )
            // SQLite does not index child foreign-key columns automatically, so without this index
            // each cascade check on entry deletion would scan data_spotlights.
            db.execSQL("CREATE INDEX IF NOT EXISTS index_data_spotlights_source_entry_id ON data_spotlights (source_entry_id)")
        }

        /**
         * Tables are created in reference order: purchases, then entitlements that point at
         * purchases, then reports that point at entitlements.
         */
        private fun createBillingSchema(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS billing_purchases (
                    purchase_token TEXT NOT NULL,
                    product_id TEXT NOT NULL,
                    purchase_time_epoch_ms INTEGER NOT NULL,
                    order_id TEXT,
                    purchase_state_key TEXT NOT NULL,
                    grant_status_key TEXT NOT NULL,
                    consumption_status_key TEXT NOT NULL,
                    consumption_attempt_count INTEGER NOT NULL,
                    last_consumption_attempt_epoch_ms INTEGER,
                    created_at_epoch_ms INTEGER NOT NULL,
                    updated_at_epoch_ms INTEGER NOT NULL,
                    PRIMARY KEY(purchase_token)
                )
                """.trimIndent(),
            )
            // purchase_token is nullable, so an entitlement can exist with no purchase. ON DELETE
            // NO ACTION means that, with foreign keys enforced, deleting a purchase an entitlement
            // still references is rejected. The three quantity columns carry no CHECK constraints,
            // so the schema does not bound their values.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS analysis_entitlements (
                    entitlement_id TEXT NOT NULL,
                    product_id TEXT NOT NULL,
                    grant_type_key TEXT NOT NULL,
                    purchase_token TEXT,
                    availability_status_key TEXT NOT NULL,
                    quantity_granted INTEGER NOT NULL,
                    quantity_remaining INTEGER NOT NULL,
                    quantity_reserved INTEGER NOT NULL,
                    created_at_epoch_ms INTEGER NOT NULL,
                    updated_at_epoch_ms INTEGER NOT NULL,
                    PRIMARY KEY(entitlement_id),
                    FOREIGN KEY(purchase_token) REFERENCES billing_purchases(purchase_token)
                        ON UPDATE NO ACTION ON DELETE NO ACTION
                )
                """.trimIndent(),
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS index_analysis_entitlements_product_id " +
                    "ON analysis_entitlements (product_id)",
            )
            // Allows at most one entitlement per purchase token. SQLite treats NULLs as distinct
            // in unique indexes, so any number of entitlements with a NULL token are allowed.
            db.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS index_analysis_entitlements_purchase_token " +
                    "ON analysis_entitlements (purchase_token)",
            )
            // entitlement_id is NOT NULL, so every report must reference an entitlement. With NO
            // ACTION, that entitlement cannot be deleted while a report still points at it, if
            // foreign keys are enforced.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS analysis_reports (
                    report_id TEXT NOT NULL,
                    report_type_key TEXT NOT NULL,
                    status_key TEXT NOT NULL,
                    entitlement_id TEXT NOT NULL,
                    created_at_epoch_ms INTEGER NOT NULL,
                    started_at_epoch_ms INTEGER,
                    completed_at_epoch_ms INTEGER,
                    analysis_start_epoch_ms INTEGER NOT NULL,
                    analysis_end_epoch_ms INTEGER NOT NULL,
                    input_entry_count INTEGER NOT NULL,
                    input_fingerprint TEXT NOT NULL,
                    analysis_version TEXT NOT NULL,
                    discovery_version TEXT NOT NULL,
                    gemini_model TEXT,
                    summary TEXT,
                    content_schema_version TEXT NOT NULL,
                    structured_content_json TEXT,
                    provider_classification_json TEXT,
                    failure_key TEXT,
                    attempt_count INTEGER NOT NULL,
                    updated_at_epoch_ms INTEGER NOT NULL,
                    PRIMARY KEY(report_id),
                    FOREIGN KEY(entitlement_id) REFERENCES analysis_entitlements(entitlement_id)
                        ON UPDATE NO ACTION ON DELETE NO ACTION
                )
                """.trimIndent(),
            )
            // Indexes status_key so reports in a given status can be found without scanning the
            // table.
            db.execSQL("CREATE INDEX IF NOT EXISTS index_analysis_reports_status_key ON analysis_reports (status_key)")
            // Indexes creation time so reports can be listed by creation order.
            db.execSQL("CREATE INDEX IF NOT EXISTS index_analysis_reports_created_at_epoch_ms ON analysis_reports (created_at_epoch_ms)")
            // Indexes the foreign-key column so lookups and delete checks against
            // analysis_entitlements do not scan reports.
            db.execSQL("CREATE INDEX IF NOT EXISTS index_analysis_reports_entitlement_id ON analysis_reports (entitlement_id)")
        }

        // Scans the column names reported by PRAGMA table_info for the given table.
        private fun SupportSQLiteDatabase.hasColumn(
            table: String,
            column: String,
        ): Boolean = query("PRAGMA table_info(`$table`)").use { cursor ->
            val nameIndex = cursor.getColumnIndexOrThrow("name")
            // The lambda returns null once the cursor is exhausted, which ends the sequence. any
            // stops at the first match, so the remaining rows are left unread before use closes
            // the cursor. A missing table produces no rows, so the result is false.
            generateSequence { if (cursor.moveToNext()) cursor.getString(nameIndex) else null }
                .any { it == column }
        }
    }
}
