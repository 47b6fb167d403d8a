/*
 * Transfer screen state; a non-null progress alone marks an operation as running.
 */
package com.dalvano.app.feature.more

internal data class MoreUiState(
    val progress: MoreTransferProgress? = null,
    val result: MoreTransferResult? = null,
    val error: MoreTransferError? = null,
    val confirmation: ImportConfirmation? = null,
) {
    val isBusy: Boolean get() = progress != null
}
