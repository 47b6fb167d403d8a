package com.dalvano.app.data.model

import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LegacyCommonOccurrenceModelCleanup(
    private val downloadIdProvider: () -> Long,
    private val hasLegacyPreferences: () -> Boolean,
    private val removeDownload: (Long) -> Unit,
    private val artifactFiles: List<File>,
    private val clearLegacyPreferences: (Set<String>) -> Boolean,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /** Returns true when nothing legacy is left, or once download, files and preferences are all removed. */
    @Suppress("TooGenericExceptionCaught")
    suspend fun clean(): Boolean = withContext(ioDispatcher) {
        // If the recorded state cannot be read, report failure and touch nothing, so a later run
        // can try again.
        val downloadId =
            try {
                downloadIdProvider()
            } catch (_: Throwable) {
                return@withContext false
            }
        val hasPreferences =
            try {
                hasLegacyPreferences()
            } catch (_: Throwable) {
                return@withContext false
            }
        // Nothing recorded and no files on disk means there is nothing to clean.
        if (downloadId < 0 && !hasPreferences && artifactFiles.none { it.exists() }) {
            return@withContext true
        }
        val removeSucceeded = runCatching { if (downloadId >= 0) removeDownload(downloadId) }.isSuccess
        // Every file gets a delete attempt before the results are combined, so one failure does
        // not leave the others behind.
        val filesRemoved =
            artifactFiles
                .map { file -> !file.exists() || file.delete() }
                .all { it }
        // Preferences are cleared only after the download and files are gone, so a partial run
        // keeps the download id for the next attempt.
        if (removeSucceeded && filesRemoved) clearLegacyPreferences(LEGACY_PREFERENCE_KEYS) else false
    }
}
