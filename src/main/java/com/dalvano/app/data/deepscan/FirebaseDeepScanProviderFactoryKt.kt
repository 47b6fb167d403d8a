@file:JvmName("FirebaseDeepScanProviderFactoryKt")

package com.dalvano.app.data.deepscan

import com.dalvano.app.core.analysis.deepscan.DeepScanProvider

fun guardedDeepScanProvider(
    cloudAnalysisAvailable: Boolean,
    configuredProvider: () -> DeepScanProvider,
    unavailableProvider: () -> DeepScanProvider
): DeepScanProvider {
    // The flag is checked first, so configuredProvider is never invoked when cloud analysis is
    // off.
    if (!cloudAnalysisAvailable) return unavailableProvider()
    return try {
        // Any Exception during setup yields the unavailable provider instead of propagating.
        configuredProvider()
    } catch (e: Exception) {
        unavailableProvider()
    }
}
