/*
 * Renders single screens against the application container and checks what they show after entries
 * are written straight to its repository. The cases cover deletion behind a confirmation, the
 * detail view, timeline date headers, the stats total and column widths on a wide window. The
 * waits use a 5 second timeout so the screens have time to pick up repository data. Every entry is
 * stored with the UTC zone.
 */
package com.dalvano.app.feature

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalvano.app.R
import com.dalvano.app.SyncPointApplication
import com.dalvano.app.core.designsystem.theme.SyncPointDimensions
import com.dalvano.app.core.model.EntryValues
import com.dalvano.app.core.ui.formatEntryDate
import com.dalvano.app.feature.detail.EntryDetailRoute
import com.dalvano.app.feature.entries.MyEntriesRoute
import com.dalvano.app.feature.more.MoreRoute
import com.dalvano.app.feature.profile.ProfileRoute
import com.dalvano.app.feature.stats.StatsRoute
import com.dalvano.app.feature.timeline.TimelineRoute
import java.time.Instant
import java.time.LocalDate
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
class EntryScreensTest {
    @get:Rule
    val rule = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<SyncPointApplication>()
    private val container = app.appContainer

    /**
     * Creates an entry synchronously and returns its id, so a test can seed data before setContent
     * and pass the id to a route.
     */
    private fun create(at: String, trigger: String, match: String) = runBlocking {
        container.entryRepository.create(EntryValues(Instant.parse(at), "UTC", trigger, match)).id
    }

    /**
     * With present false it waits until no node shows the text, which is how removal is observed.
     */
    private fun waitForText(value: String, present: Boolean = true) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty() == present
    }

    @Test
    fun deleteIsConfirmedAndTheEntryIsGone() {
        create("2024-03-01T10:00:00Z", "Red kite overhead", "Kite on a poster")
        rule.setContent { MyEntriesRoute(container, onNavigateBack = {}, onOpenEntryDetail = {}, onEditEntry = {}) }
        waitForText("Red kite overhead")
        // onFirst is used because every row would carry its own delete button; with one entry it
        // is that entry's button.
        rule.onAllNodesWithText(app.getString(R.string.my_entries_delete)).onFirst().performClick()
        // Deletion goes ahead only after this confirming control, found by its content
        // description, is tapped.
        rule.onNodeWithContentDescription(app.getString(R.string.my_entries_confirm_delete_description)).performClick()
        waitForText("Red kite overhead", present = false)
        // Besides vanishing from the screen, the entry must be gone from the repository.
        assertTrue(runBlocking { container.entryRepository.observeTimeline().first() }.isEmpty())
    }

    @Test
    fun entryDetailShowsTheEntry() {
        val id = create("2024-03-01T10:00:00Z", "Song in my head", "Same song on the radio")
        rule.setContent { EntryDetailRoute(container, id, onBack = {}) }
        waitForText("Song in my head")
        waitForText("Same song on the radio")
    }

    @Test
    fun timelineGroupsEntriesOfTwoDaysUnderTwoDates() {
        // Two entries two days apart, each at 10:00 UTC, should produce two date headers formatted
        // with the app's own formatEntryDate.
        create("2024-03-01T10:00:00Z", "First day trigger", "First day match")
        create("2024-03-03T10:00:00Z", "Second day trigger", "Second day match")
        rule.setContent { TimelineRoute(container, onAdd = {}) }
        waitForText("First day trigger")
        waitForText("Second day trigger")
        waitForText(formatEntryDate(app, LocalDate.of(2024, 3, 1)))
        waitForText(formatEntryDate(app, LocalDate.of(2024, 3, 3)))
    }

    @Test
    fun statsShowTheTotalOfSavedEntries() {
        create("2024-03-01T10:00:00Z", "One", "Match one")
        create("2024-03-02T10:00:00Z", "Two", "Match two")
        create("2024-03-03T10:00:00Z", "Three", "Match three")
        rule.setContent { StatsRoute(container) }
        rule.waitUntil(5_000) {
            // A bare 3 could match other text, so the node must also sit beside the total-entries
            // label.
            rule.onAllNodes(hasText("3") and hasAnySibling(hasText(app.getString(R.string.metric_total_entries))))
                .fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    @Config(qualifiers = "w1400dp-h900dp")
    fun wideWindowsCapEachScreensColumnAtItsMaximumWidth() {
        val dimensions = SyncPointDimensions()
        // The list is index-aligned with the shown values below: More and Timeline use the home
        // timeline cap, Profile the editor cap and Stats the stats cap.
        val maxWidths = listOf(dimensions.homeTimelineMaxWidth, dimensions.editorMaxWidth, dimensions.statsMaxWidth, dimensions.homeTimelineMaxWidth)
        // Switching this state swaps the composed screen inside one setContent.
        var shown by mutableIntStateOf(0)
        rule.setContent {
            when (shown) {
                0 -> MoreRoute(container, {}, {}, {}, {}, {}, {}, {})
                1 -> ProfileRoute(container, onBack = {})
                2 -> StatsRoute(container)
                else -> TimelineRoute(container, onAdd = {})
            }
        }
        maxWidths.forEachIndexed { index, maxWidth ->
            shown = index
            // Lets the new screen compose and lay out before its bounds are read.
            rule.waitForIdle()
            // The first vertically scrollable node is taken as the screen's main column.
            val column = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).onFirst().fetchSemanticsNode()
            // The dp cap is converted to pixels with the test density and compared with the column
            // width within one pixel. For example, at density 2 a 300 dp cap must measure 600 px
            // plus or minus 1.
            assertEquals("screen $index", with(rule.density) { maxWidth.toPx() }, column.boundsInRoot.width, 1f)
        }
    }
}
