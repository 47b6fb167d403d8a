/*
 * Save progress for the consent dialog; the view model never sets both flags true.
 */
package com.dalvano.app.feature.settings

data class CloudConsentUiState(
    val isSaving: Boolean = false,
    val saveFailed: Boolean = false,
)
