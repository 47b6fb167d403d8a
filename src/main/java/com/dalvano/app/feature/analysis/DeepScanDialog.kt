/*
 * Models the two deep scan confirmation dialogs: starting a scan or buying one.
 */
package com.dalvano.app.feature.analysis

sealed interface DeepScanDialog {
    data class Start(val reportId: String?) : DeepScanDialog
    data class Purchase(val formattedPrice: String) : DeepScanDialog
}
