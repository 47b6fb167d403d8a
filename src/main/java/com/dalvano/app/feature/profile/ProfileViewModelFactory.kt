/*
 * Supplies ViewModelProvider with ProfileViewModel instances built on the given repository.
 */
package com.dalvano.app.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dalvano.app.core.profile.ProfileRepository

internal class ProfileViewModelFactory(
    private val repository: ProfileRepository,
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Fails with IllegalArgumentException for other classes, so the unchecked cast returns
        // only a ProfileViewModel.
        require(modelClass.isAssignableFrom(ProfileViewModel::class.java))
        return ProfileViewModel(repository) as T
    }
}
