/*
 * Immutable state the profile screen renders; defaults give an empty, idle form.
 */
package com.dalvano.app.feature.profile

data class ProfileUiState(
    val nameInput: String = "",
    val isSaving: Boolean = false,
    val saveCompleted: Boolean = false,
    val error: ProfileSaveError? = null,
)
