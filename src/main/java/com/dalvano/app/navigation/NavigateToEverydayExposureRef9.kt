/*
 * Binds a SyncPointNavigationActions receiver as a no-argument function value; invoking it casts
 * the receiver and calls navigateToEverydayExposure on it.
 */
package com.dalvano.app.navigation

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NavigateToEverydayExposureRef9(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    SyncPointNavigationActions::class.java,
    "navigateToEverydayExposure",
    "navigateToEverydayExposure()V",
    0
), () -> Any? {
    override fun invoke() {
        (receiver as SyncPointNavigationActions).navigateToEverydayExposure()
    }
}
