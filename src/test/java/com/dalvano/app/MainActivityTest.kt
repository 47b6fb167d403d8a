/*
 * Drives MainActivity end to end under Robolectric through the Compose test rule, as a user would.
 * Every test starts after the @Before hook has waited out the launch intro and declined cloud
 * consent. Tests then move between screens using the bottom bar's content descriptions and visible
 * text, both looked up from string resources. Most steps poll the semantics tree with waitUntil
 * instead of idling, because saves, analyses and navigation finish asynchronously. Data a test
 * needs but cannot type is written straight into the application's appContainer repositories. The
 * screens are then checked against what those same repositories return.
 */
package com.dalvano.app

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalvano.app.core.analysis.deepscan.ReportStatus
import com.dalvano.app.core.analysis.patterns.EvidenceStage
import com.dalvano.app.core.analysis.patterns.PatternKind
import com.dalvano.app.core.analysis.semantic.SemanticAnalysisStatus
import com.dalvano.app.core.billing.AnalysisProductCatalog
import com.dalvano.app.core.model.EntryValues
import com.dalvano.app.core.model.SynchronicityType.Event
import com.dalvano.app.core.model.SynchronicityType.Media
import com.dalvano.app.core.model.SynchronicityType.Number
import com.dalvano.app.core.model.SynchronicityType.Other
import com.dalvano.app.core.model.SynchronicityType.Person
import com.dalvano.app.core.model.SynchronicityType.Place
import com.dalvano.app.core.model.SynchronicityType.Thought
import com.dalvano.app.core.model.SynchronicityType.Word
import com.dalvano.app.data.billing.RoomEntitlementRepository
import com.dalvano.app.data.deepscan.StartDeepScanResult
import com.dalvano.app.data.local.entity.AnalysisEntitlementEntity
import com.dalvano.app.feature.insights.PATTERNS_CONTENT_TEST_TAG
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Every test runs in a 400 by 2000 dp window.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp")
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Strings are resolved through the activity, so the test matches whatever text the app's
     * resources give.
     */
    private fun text(id: Int) = rule.activity.getString(id)
    /**
     * Bottom bar destinations are matched by a content description formatted from
     * navigation_destination_action and the tab's label, not by their visible text.
     */
    private fun tab(id: Int) =
        rule.onNodeWithContentDescription(rule.activity.getString(R.string.navigation_destination_action, text(id)))
    /**
     * Polls until at least one node carries exactly this text; waitUntil throws once millis pass
     * without a match, which fails the test.
     */
    private fun waitFor(value: String, millis: Long = 5_000) = rule.waitUntil(millis) {
        rule.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Clicks the first node showing label, scrolled into view first, then waits for then, a text
     * only the destination shows, to confirm the screen really changed.
     */
    private fun open(label: String, then: String) {
        waitFor(label)
        rule.onAllNodesWithText(label).onFirst().performScrollTo().performClick()
        waitFor(then)
    }

    // As a user goes: the intro runs out, then the first-run consent is declined.
    @Before
    fun pastIntroAndConsent() {
        // Waits up to 10 s for the launch intro overlay to leave the semantics tree before
        // touching anything beneath it.
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("launch_intro_overlay").fetchSemanticsNodes().isEmpty() }
        // The consent prompt does not always appear, so it is declined only when its button
        // exists.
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
        // Runs the tasks the main looper queued while the thread slept, before Robolectric resets.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * performScrollToNode throws while the patterns list does not yet hold the node; runCatching
     * turns each failure into another poll, for up to 30 s, while analysis results arrive.
     */
    private fun scrollPatternsTo(node: SemanticsMatcher) = rule.waitUntil(30_000) {
        runCatching { rule.onNodeWithTag(PATTERNS_CONTENT_TEST_TAG).performScrollToNode(node) }.isSuccess
    }

    /**
     * Opens the new entry screen from the bottom bar and types into fields found by their label
     * text; a null match leaves the matching field untouched.
     */
    private fun typeEntry(trigger: String, match: String?) {
        rule.onNodeWithContentDescription(text(R.string.navigation_new_entry)).performClick()
        waitFor(text(R.string.new_entry_trigger_title))
        rule.onNodeWithText(text(R.string.new_entry_trigger_title)).performTextInput(trigger)
        match?.let { rule.onNodeWithText(text(R.string.new_entry_matching_title)).performTextInput(it) }
    }

    /**
     * A save returns to Home: the Home tab must be selected and the trigger text shown before the
     * entry counts as saved.
     */
    private fun saveEntry(trigger: String, match: String) {
        typeEntry(trigger, match)
        rule.onNodeWithText(text(R.string.new_entry_save)).performScrollTo().performClick()
        rule.waitUntil(5_000) { runCatching { tab(R.string.navigation_home).assertIsSelected() }.isSuccess }
        waitFor(trigger)
    }

    @Test
    fun bottomBarOpensTimelineStatsMoreAndNewEntry() {
        // Setup leaves the app on Home; the loop visits each tab and ends back on Home.
        tab(R.string.navigation_home).assertIsSelected()
        for (id in listOf(R.string.navigation_timeline, R.string.navigation_stats, R.string.navigation_more, R.string.navigation_home)) {
            tab(id).performClick()
            tab(id).assertIsSelected()
        }
        // The new entry action is not a tab, so it is checked by the editor's trigger field
        // appearing.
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
    fun cloudSpotlightNamesAWordSharedByTriggerAndMatch() {
        tab(R.string.navigation_more).performClick()
        open(text(R.string.more_settings), text(R.string.cloud_consent_allow))
        // Settings has its own Allow button; pressing it opens a consent dialog with a second one,
        // so onLast picks the dialog's button.
        rule.onNodeWithText(text(R.string.cloud_consent_allow)).performScrollTo().performClick()
        waitFor(text(R.string.cloud_consent_title))
        rule.onAllNodesWithText(text(R.string.cloud_consent_allow)).onLast().performClick()
        waitFor(text(R.string.cloud_consent_turn_off))
        tab(R.string.navigation_home).performClick()
        // Trigger and match share the words red and fox, one of which the spotlight is expected to
        // name.
        saveEntry("Saw a red fox crossing the road", "A red fox on a poster downtown")
        // The spotlight is produced by cloud analysis, so up to 30 s are allowed.
        waitFor(text(R.string.data_spotlight_generated_by_gemini), 30_000)
        rule.onNode(hasText("appears in both the trigger and the matching event", substring = true)).assertExists()
    }

    @Test
    fun bottomBarTapWithUnsavedChangesLeavesOnlyAfterConfirming() {
        // A trigger alone leaves unsaved changes; tapping Stats raises the discard dialog, and
        // Stats stays unselected until the discard is confirmed.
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
        // Each open checks the destination's own text, and pressBack returns to where it started
        // before the next route is tried.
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
        // My entries leads on to the editor, whose save button shows the edit route opened the
        // entry form.
        open(text(R.string.more_my_entries), text(R.string.my_entries_delete))
        open(text(R.string.my_entries_edit), text(R.string.new_entry_save))
    }

    @Test
    fun patternAndReportRoutesOpenFromPatternsAndMore() {
        val container = (rule.activity.application as SyncPointApplication).appContainer
        // 12 Word → Number entries among 28 of mixed types hold one supported relationship.
        val start = Instant.now().minus(Duration.ofDays(41))
        runBlocking {
            // i % 10 < 3 picks i = 0, 1, 2, 10, 11, 12, 20, 21, 22, 30, 31 and 32; entries run one
            // a day from 41 days ago up to 2 days ago.
            repeat(40) { i ->
                val (trigger, matching) = if (i % 10 < 3) Word to Number else listOf(Person, Place, Event)[i % 3] to listOf(Media, Thought, Other)[(i / 3) % 3]
                container.entryRepository.create(
                    EntryValues(start.plus(Duration.ofDays(i.toLong())), "UTC", "trigger $i", "match $i", type = trigger, matchingType = matching, significance = 3),
                )
            }
        }
        // The snapshot is read from the repository itself, so the titles and counts checked on
        // screen come from the same analysis.
        val snapshot = runBlocking { container.patternsAnalysisRepository.latestSnapshot() }
        // single fails unless exactly one supported relationship is found.
        val pattern = snapshot.patterns.single { it.kind == PatternKind.Relationship && it.stage >= EvidenceStage.Supported }
        val insight = snapshot.insights.first { it.patternId == pattern.id }
        tab(R.string.navigation_more).performClick()
        open(text(R.string.more_patterns), text(R.string.patterns_available_analysis))
        scrollPatternsTo(hasText(insight.title))
        // Both the insight screen and its evidence screen must show this count.
        val supporting = "${insight.supportingEntryIds.size} supporting entries"
        open(insight.title, insight.summary)
        rule.onNodeWithText(supporting).assertExists()
        // trigger 0 is the oldest seeded entry and the first Word → Number one, so the evidence
        // list must show it.
        open(text(R.string.patterns_evidence_title), "trigger 0")
        rule.onNodeWithText(supporting).assertExists()
        // Two backs leave evidence and insight and return to the patterns list.
        pressBack()
        pressBack()
        val exposure = text(R.string.everyday_exposure_open_description)
        scrollPatternsTo(hasContentDescription(exposure))
        // first { it != null } waits until the summary is computed; the breakdown must repeat its
        // two counts.
        val summary = runBlocking { container.commonOccurrenceAnalysisRepository.observeEverydayExposureSummary().first { it != null }!! }
        rule.onNodeWithContentDescription(exposure).performClick()
        waitFor(text(R.string.everyday_exposure_breakdown))
        rule.onNodeWithText("Common words: ${summary.commonWordCount}").assertExists()
        rule.onNodeWithText("Familiar witnesses: ${summary.familiarWitnessCount}").assertExists()
        pressBack()
        pressBack()
        // A complete Deep Scan, paid by a grant written here among the tests, adds Analysis history to More.
        val report = runBlocking {
            // Consent lets semantic analysis run; the scan is started only after all 40 seeded
            // entries are COMPLETE.
            container.cloudConsentRepository.setAllowed(true)
            withTimeout(60_000) {
                container.semanticAnalysisRepository.observeAll().first { all -> all.count { it.status == SemanticAnalysisStatus.COMPLETE } == 40 }
            }
            // Writes a Deep Scan grant marked AVAILABLE straight into the billing table.
            container.database.billingDao().insertEntitlementIfAbsent(
                AnalysisEntitlementEntity(
                    UUID.randomUUID().toString(), AnalysisProductCatalog.deepScan.productId, "test", null,
                    RoomEntitlementRepository.AVAILABLE, 1, 1, 0, 0, 0,
                ),
            )
            // The cast throws if startNew returns anything but Started, failing the test there.
            val id = (container.deepScanCoordinator.startNew() as StartDeepScanResult.Started).reportId
            // Waits up to 30 s for the report to reach COMPLETE; its title is later looked for on
            // screen.
            withTimeout(30_000) { container.deepScanRepository.observeReport(id).first { it?.status == ReportStatus.COMPLETE }!! }
        }
        open(text(R.string.analysis_history_title), text(R.string.analysis_history_open_report))
        // The title of the completed report's structuredContent must appear once the report opens.
        open(text(R.string.analysis_history_open_report), report.structuredContent!!.title)
    }
}
