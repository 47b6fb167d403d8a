package com.dalvano.app

import android.os.Looper
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp")
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int) = rule.activity.getString(id)
    private fun tab(id: Int) =
        rule.onNodeWithContentDescription(rule.activity.getString(R.string.navigation_destination_action, text(id)))
    private fun waitFor(value: String) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty()
    }
    private fun open(label: String, then: String) {
        waitFor(label)
        rule.onAllNodesWithText(label).onFirst().performScrollTo().performClick()
        waitFor(then)
    }

    // As a user goes: the intro runs out, then the first-run consent is declined.
    @Before
    fun pastIntroAndConsent() {
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("launch_intro_overlay").fetchSemanticsNodes().isEmpty() }
        if (rule.onAllNodesWithText(text(R.string.cloud_consent_decline)).fetchSemanticsNodes().isNotEmpty()) {
            rule.onNodeWithText(text(R.string.cloud_consent_decline)).performClick()
        }
    }

    // Closes the activity inside the test and outlasts the patterns repository's 5 s sharing
    // timeout, so the calendar receiver is unregistered before Robolectric resets for the next test.
    @After
    fun closeActivity() {
        rule.activityRule.scenario.close()
        Thread.sleep(6_000)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun typeEntry(trigger: String, match: String?) {
        rule.onNodeWithContentDescription(text(R.string.navigation_new_entry)).performClick()
        waitFor(text(R.string.new_entry_trigger_title))
        rule.onNodeWithText(text(R.string.new_entry_trigger_title)).performTextInput(trigger)
        match?.let { rule.onNodeWithText(text(R.string.new_entry_matching_title)).performTextInput(it) }
    }

    private fun saveEntry(trigger: String, match: String) {
        typeEntry(trigger, match)
        rule.onNodeWithText(text(R.string.new_entry_save)).performScrollTo().performClick()
        rule.waitUntil(5_000) { runCatching { tab(R.string.navigation_home).assertIsSelected() }.isSuccess }
        waitFor(trigger)
    }

    @Test
    fun bottomBarOpensTimelineStatsMoreAndNewEntry() {
        tab(R.string.navigation_home).assertIsSelected()
        for (id in listOf(R.string.navigation_timeline, R.string.navigation_stats, R.string.navigation_more, R.string.navigation_home)) {
            tab(id).performClick()
            tab(id).assertIsSelected()
        }
        rule.onNodeWithContentDescription(text(R.string.navigation_new_entry)).performClick()
        waitFor(text(R.string.new_entry_trigger_title))
    }

    @Test
    fun savedEntryShowsOnHomeAndInTimeline() {
        saveEntry("Thought of a heron", "Heron on the river")
        tab(R.string.navigation_timeline).performClick()
        waitFor("Thought of a heron")
    }

    @Test
    fun bottomBarTapWithUnsavedChangesLeavesOnlyAfterConfirming() {
        typeEntry("Half-written trigger", null)
        tab(R.string.navigation_stats).performClick()
        waitFor(text(R.string.new_entry_discard_title))
        tab(R.string.navigation_stats).assertIsNotSelected()
        rule.onNodeWithText(text(R.string.new_entry_discard_confirm)).performClick()
        rule.waitForIdle()
        tab(R.string.navigation_stats).assertIsSelected()
    }

    @Test
    fun routesOpenFromTheScreensThatLeadToThem() {
        saveEntry("Song in my head", "Same song on the radio")
        open("Song in my head", text(R.string.entry_detail_title))
        pressBack()
        tab(R.string.navigation_more).performClick()
        open(text(R.string.profile_title), text(R.string.profile_name_label))
        pressBack()
        open(text(R.string.more_help), text(R.string.help_overview_title))
        pressBack()
        open(text(R.string.more_settings), text(R.string.cloud_analysis_model_section))
        pressBack()
        open(text(R.string.more_patterns), text(R.string.patterns_available_analysis))
        pressBack()
        open(text(R.string.more_my_entries), text(R.string.my_entries_delete))
        open(text(R.string.my_entries_edit), text(R.string.new_entry_save))
    }
}
