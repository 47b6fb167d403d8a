/*
 * Pairs an optional deep-scan dialog with an optional message; both default to null.
 */
package com.dalvano.app.feature.home

import com.dalvano.app.feature.analysis.DeepScanDialog

internal data class DeepScanPresentation(
    val dialog: DeepScanDialog? = null,
    val message: HomeDeepScanMessage? = null,
)
