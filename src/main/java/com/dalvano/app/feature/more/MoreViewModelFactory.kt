/*
 * Supplies MoreViewModel built with the given archive manager to ViewModelProvider; require throws
 * IllegalArgumentException when the requested class cannot hold a MoreViewModel, which keeps the
 * unchecked cast sound.
 */
package com.dalvano.app.feature.more

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.dalvano.app.data.archive.EntryArchiveManager

internal class MoreViewModelFactory(
    private val archiveManager: EntryArchiveManager,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        require(modelClass.isAssignableFrom(MoreViewModel::class.java))
        return MoreViewModel(archiveManager) as T
    }
}
