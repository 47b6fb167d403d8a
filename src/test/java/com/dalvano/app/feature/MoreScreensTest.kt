/*
 * Exercises the More, Profile and cloud-analysis settings screens through the application
 * container. The export-import test replaces the activity-result registry, so every document
 * picker returns one content Uri backed by an in-memory buffer. The export writes the archive
 * there and the import then reads it back. The other tests check that a saved profile name appears
 * on More, and that allowing cloud analysis after a confirm dialog reports the model ready.
 */
package com.dalvano.app.feature

import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalvano.app.SyncPointApplication
import com.dalvano.app.core.model.EntryValues
import com.dalvano.app.feature.more.MoreRoute
import com.dalvano.app.feature.profile.ProfileRoute
import com.dalvano.app.feature.settings.CloudAnalysisSettingsRoute
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MoreScreensTest {
    @get:Rule
    val rule = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<SyncPointApplication>()
    private val container = app.appContainer

    private fun scrollTo(text: String) = rule.onNodeWithText(text).performScrollTo()

    /**
     * Polls for up to 20 seconds until some node's text equals the given string.
     */
    private fun waitForText(text: String) = rule.waitUntil(20_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun exportThenImportRestoresTwoEntries() {
        val repository = container.entryRepository
        // Two entries with the same time and matching text, told apart by their triggers. Their
        // ids are kept to compare after the round trip.
        val ids = runBlocking {
            listOf("Saw 11:11", "Heard the song").map {
                repository.create(EntryValues(eventAt = Instant.parse("2026-03-01T09:00:00Z"), eventZoneId = "UTC", triggerEvent = it, matchingEvent = "Again")).id
            }
        }
        // The document the pickers return: written by the export, read back by the import.
        val document = Uri.parse("content://test.documents/archive.json")
        val bytes = ByteArrayOutputStream()
        // Robolectric's content resolver sends whatever the export writes to this Uri into bytes.
        shadowOf(app.contentResolver).registerOutputStream(document, bytes)
        // The supplier runs on each open, so the import reads the bytes the export has already
        // written rather than the empty buffer present at registration.
        shadowOf(app.contentResolver).registerInputStreamSupplier(document) { ByteArrayInputStream(bytes.toByteArray()) }
        val pickers = object : ActivityResultRegistryOwner {
            // For any contract, launching a picker answers at once with the document Uri. No
            // activity is needed, and export and import both get the same document.
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, document)
                }
            }
        }
        rule.setContent {
            // Supplies the fake registry to the result launchers the screen registers.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides pickers) {
                MoreRoute(container, {}, {}, {}, {}, {}, {}, {})
            }
        }
        scrollTo("Export entries").performClick()
        waitForText("Exported 2 entries.")
        // Deleting the originals makes both archive entries new, hence 2 new and 0 skipped in the
        // dialog.
        runBlocking { ids.forEach { repository.delete(it) } }
        scrollTo("Import entries").performClick()
        waitForText("Import entries?")
        rule.onNodeWithText("2 new entries will be added. 0 already in your journal will be skipped.").assertExists()
        // The match is restricted to the dialog so the click lands on its confirm button.
        rule.onNode(hasText("Import") and hasAnyAncestor(isDialog())).performClick()
        waitForText("Imported 2 entries, skipped 0 duplicates.")
        // The restored ids equal the deleted ones, so the import keeps the ids written by the
        // export.
        assertEquals(ids.toSet(), runBlocking { repository.observeTimeline().first().map { it.id }.toSet() })
    }

    @Test
    fun savedProfileNameShowsOnMore() {
        var onMore by mutableStateOf(false)
        rule.setContent {
            // Only ProfileRoute's onBack sets onMore, so saving must call it for More to appear.
            if (onMore) MoreRoute(container, {}, {}, {}, {}, {}, {}, {}) else ProfileRoute(container, onBack = { onMore = true })
        }
        // The spaces around the name test trimming, since the later wait looks for a node reading
        // exactly Ann.
        rule.onNodeWithText("Name").performTextReplacement("  Ann ")
        scrollTo("Save").performClick()
        waitForText("Ann")
        // With a name saved, the profile row on More shows this edit hint.
        rule.onNodeWithText("Tap to edit your profile").assertExists()
    }

    @Test
    fun allowingCloudAnalysisInSettingsMakesTheModelReady() {
        rule.setContent { CloudAnalysisSettingsRoute(container, onBack = {}) }
        // Scrolling to the off message asserts the initial state before anything is tapped.
        scrollTo("Cloud analysis is off.")
        scrollTo("Allow cloud analysis").performClick()
        // The first tap opens a confirmation dialog whose button has the same text, and the test
        // expects only that button to enable analysis.
        rule.onNode(hasText("Allow cloud analysis") and hasAnyAncestor(isDialog())).performClick()
        waitForText("Cloud analysis is on and ready.")
        scrollTo("Privacy details").assertExists()
    }
}
