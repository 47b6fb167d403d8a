@file:JvmName("SyncPointDestinationKt")

package com.dalvano.app.navigation

/**
 * These are the placeholder names in the route patterns. Read arguments back with these same keys.
 */
const val ENTRY_ID_ARGUMENT: String = "entryId"
const val PATTERN_ID_ARGUMENT: String = "patternId"
const val REPORT_ID_ARGUMENT: String = "reportId"
