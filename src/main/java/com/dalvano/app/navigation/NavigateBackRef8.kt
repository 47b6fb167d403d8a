/*
 * Holds a SyncPointNavigationActions receiver as a zero-argument function; invoking it casts the
 * receiver and triggers navigateBack.
 */
package com.dalvano.app.navigation

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NavigateBackRef8(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    SyncPointNavigationActions::class.java,
    "navigateBack",
    "navigateBack()V",
    0
), () -> Any? {
    override fun invoke() {
        (receiver as SyncPointNavigationActions).navigateBack()
    }
}
