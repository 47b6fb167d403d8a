/*
 * Binds a SyncPointNavigationActions receiver as a one-argument function; invoking it with a
 * pattern id casts the receiver and passes the id to navigateToInsightDetail.
 */
package com.dalvano.app.navigation

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NavigateToInsightDetailRef9(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    SyncPointNavigationActions::class.java,
    "navigateToInsightDetail",
    "navigateToInsightDetail(Ljava/lang/String;)V",
    0
), (String) -> Any? {
    override fun invoke(patternId: String) {
        (receiver as SyncPointNavigationActions).navigateToInsightDetail(patternId)
    }
}
