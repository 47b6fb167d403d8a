/*
 * User intents on the entries list: starting, cancelling and confirming a delete, dismissing its
 * error, and reloading.
 */
package com.dalvano.app.feature.entries

sealed interface MyEntriesAction {
    data class RequestDelete(val entryId: String) : MyEntriesAction
    data object CancelDelete : MyEntriesAction
    data object ConfirmDelete : MyEntriesAction
    data object DismissDeleteError : MyEntriesAction
    data object RetryLoad : MyEntriesAction
}
