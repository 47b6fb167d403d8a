/*
 * Binds a SyncPointNavigationActions receiver as a one-argument function; invoking it with an
 * entry id casts the receiver and calls navigateToEntryDetail.
 */
package com.dalvano.app.navigation

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NavigateToEntryDetailRef7(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    SyncPointNavigationActions::class.java,
    "navigateToEntryDetail",
    "navigateToEntryDetail(Ljava/lang/String;)V",
    0
), (String) -> Any? {
    override fun invoke(entryId: String) {
        (receiver as SyncPointNavigationActions).navigateToEntryDetail(entryId)
    }
}
