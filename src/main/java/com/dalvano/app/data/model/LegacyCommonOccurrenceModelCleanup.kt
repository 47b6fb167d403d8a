/*
 * Removes what an older build left for an on-device model: a tracked DownloadManager download, the
 * model and partial-download files, and a private preferences file holding the download id. The
 * factory turns Android services into plain lambdas for the cleanup class. clean() clears
 * preferences last, only after the download and files are gone.
 */
package com.dalvano.app.data.model

import android.app.DownloadManager
import android.content.Context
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
        // A throw while reading legacy state yields false instead of propagating.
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
        // A stored id of -1 is the getLong default, meaning no download was recorded.
        if (downloadId < 0 && !hasPreferences && artifactFiles.none { it.exists() }) {
            return@withContext true
        }
        // A failure from removeDownload is captured as false rather than thrown.
        val removeSucceeded = runCatching { if (downloadId >= 0) removeDownload(downloadId) }.isSuccess
        // map runs eagerly, so a delete is attempted for every file even after an earlier one
        // fails.
        val filesRemoved =
            artifactFiles
                .map { file -> !file.exists() || file.delete() }
                .all { it }
        // On any failure the preferences, including the download id, stay in place for a later
        // call.
        if (removeSucceeded && filesRemoved) clearLegacyPreferences(LEGACY_PREFERENCE_KEYS) else false
    }
}

private const val LEGACY_PREFERENCES_NAME = "common_occurrence_model"

private const val LEGACY_DOWNLOAD_ID = "download_id"

private const val LEGACY_MODEL_DIRECTORY = "models"

private const val LEGACY_MODEL_FILE_NAME =
    "OLMo-2-1B-Instruct_q4_block32_ekv4096.litertlm"

internal val LEGACY_PREFERENCE_KEYS =
    setOf(
        LEGACY_DOWNLOAD_ID,
        "verified_version",
        "verified_size",
        "verified_modified_at",
    )

fun createLegacyCommonOccurrenceModelCleanup(context: Context): LegacyCommonOccurrenceModelCleanup {
    val applicationContext = context.applicationContext
    val preferences =
        applicationContext.getSharedPreferences(LEGACY_PREFERENCES_NAME, Context.MODE_PRIVATE)
    val downloadManager = applicationContext.getSystemService(DownloadManager::class.java)
    return LegacyCommonOccurrenceModelCleanup(
        downloadIdProvider = { preferences.getLong(LEGACY_DOWNLOAD_ID, -1L) },
        hasLegacyPreferences = { LEGACY_PREFERENCE_KEYS.any(preferences::contains) },
        removeDownload = downloadManager!!::remove,
        artifactFiles =
            legacyCommonOccurrenceModelArtifacts(
                internalFilesDir = applicationContext.filesDir,
                externalFilesDir = applicationContext.getExternalFilesDir(null),
            ),
        clearLegacyPreferences = { keys ->
            preferences.edit().apply { keys.forEach { remove(it) } }.commit()
        },
    )
}

/**
 * distinctBy keeps shared paths from being listed twice, and a null external directory is dropped.
 * Each directory yields the model file and its ".download" file, so at most four files.
 */
fun legacyCommonOccurrenceModelArtifacts(
    internalFilesDir: File,
    externalFilesDir: File?,
): List<File> =
    listOfNotNull(externalFilesDir, internalFilesDir).distinctBy(File::getAbsolutePath).flatMap { filesDirectory ->
        val modelDirectory = File(filesDirectory, LEGACY_MODEL_DIRECTORY)
        listOf(
            File(modelDirectory, LEGACY_MODEL_FILE_NAME),
            File(modelDirectory, "$LEGACY_MODEL_FILE_NAME.download"),
        )
    }
