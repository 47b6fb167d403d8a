/*
 * Holds two import counts: entries that are new and entries skipped.
 */
package com.dalvano.app.feature.more

data class ImportConfirmation(
    val newCount: Int,
    val skippedCount: Int,
)
