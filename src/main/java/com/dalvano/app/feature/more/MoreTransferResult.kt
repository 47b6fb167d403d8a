/*
 * Outcomes a finished transfer reports: entries exported, entries imported and skipped, or nothing
 * new.
 */
package com.dalvano.app.feature.more

internal sealed interface MoreTransferResult {
    data class Exported(val count: Int) : MoreTransferResult

    data class Imported(val imported: Int, val skipped: Int) : MoreTransferResult

    data class NothingNew(val skipped: Int) : MoreTransferResult
}
