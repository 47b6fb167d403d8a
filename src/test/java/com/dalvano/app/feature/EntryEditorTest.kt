/*
 * Drives the entry editor in Robolectric Compose tests against the application's own container, so
 * screens and assertions share one repository. One test saves a new entry and follows it to My
 * Entries and then Home by swapping the composed route. Another leaves the second required field
 * empty and checks that nothing is stored. A third edits an entry created straight in the
 * repository. The empty-timeline check assumes each test starts with no saved entries.
 */
package com.dalvano.app.feature

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalvano.app.R
import com.dalvano.app.SyncPointApplication
import com.dalvano.app.core.model.EntryValues
import com.dalvano.app.feature.entries.MyEntriesRoute
import com.dalvano.app.feature.entry.NewEntryRoute
import com.dalvano.app.feature.home.HomeRoute
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp")
class EntryEditorTest {
    @get:Rule
    val rule = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<SyncPointApplication>()
    private val container = app.appContainer
    private fun text(id: Int) = app.getString(id)

    /**
     * Polls for up to 5 seconds until some node carries exactly this text. On timeout waitUntil
     * throws, which fails the test.
     */
    private fun waitForText(value: String) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The save button may lie below the visible area, so it is scrolled into view before the
     * click.
     */
    private fun saveForm() = rule.onNodeWithText(text(R.string.new_entry_save)).performScrollTo().performClick()

    @Test
    fun newEntryIsSavedAndShownInMyEntriesAndOnHome() {
        // This is Compose state, so setting it from onSaved or from the test body recomposes into
        // the other route.
        var screen by mutableStateOf("new")
        rule.setContent {
            when (screen) {
                "new" -> NewEntryRoute(container, onBack = {}, onSaved = { screen = "entries" })
                "entries" -> MyEntriesRoute(container, onNavigateBack = {}, onOpenEntryDetail = {}, onEditEntry = {})
                else -> HomeRoute(container, onAdd = {}, onSettings = {}, onEntrySelected = {})
            }
        }
        // Fields are located by their label strings from resources, so a change of label text
        // breaks the lookup.
        rule.onNodeWithText(text(R.string.new_entry_trigger_title)).performTextInput("Thought of a heron")
        rule.onNodeWithText(text(R.string.new_entry_matching_title)).performTextInput("Heron on the river")
        saveForm()
        waitForText("Thought of a heron")
        screen = "home"
        // On Home the test waits for the matching text, not the trigger.
        waitForText("Heron on the river")
    }

    @Test
    fun emptyRequiredFieldShowsItsErrorAndSavesNothing() {
        rule.setContent { NewEntryRoute(container, onBack = {}, onSaved = {}) }
        // Only the trigger is filled; the matching field stays empty to provoke the required-field
        // error.
        rule.onNodeWithText(text(R.string.new_entry_trigger_title)).performTextInput("Only a trigger")
        saveForm()
        waitForText(text(R.string.new_entry_required_error))
        // first() reads the timeline's current emission, and an empty list shows the save was
        // refused.
        assertTrue(runBlocking { container.entryRepository.observeTimeline().first() }.isEmpty())
    }

    @Test
    fun editIsSaved() {
        // The entry is stored before composition, and passing its id to NewEntryRoute opens the
        // editor on it instead of a blank form.
        val id = runBlocking {
            container.entryRepository.create(
                EntryValues(Instant.parse("2024-03-01T10:00:00Z"), "UTC", "Old trigger", "Old match"),
            ).id
        }
        var saved: String? = null
        rule.setContent { NewEntryRoute(container, onBack = {}, onSaved = { saved = it }, entryId = id) }
        waitForText("Old trigger")
        // The field is found by its loaded text to clear it, then by its label to type, since the
        // old text is gone after clearance.
        rule.onNodeWithText("Old trigger").performTextClearance()
        rule.onNodeWithText(text(R.string.new_entry_trigger_title)).performTextInput("New trigger")
        saveForm()
        rule.waitUntil(5_000) {
            // Calling waitForIdle inside the predicate lets the save work finish and onSaved set
            // saved before each check.
            rule.waitForIdle()
            saved != null
        }
        assertEquals("New trigger", runBlocking { container.entryRepository.get(id) }?.triggerEvent)
    }
}
