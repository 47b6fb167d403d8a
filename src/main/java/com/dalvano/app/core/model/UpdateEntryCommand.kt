/*
 * Pairs the id of the entry to change with the EntryValues to apply to it.
 */
package com.dalvano.app.core.model

data class UpdateEntryCommand(
    val id: String,
    val values: EntryValues
)
