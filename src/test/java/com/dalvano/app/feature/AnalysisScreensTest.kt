package com.dalvano.app.feature

import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalvano.app.SyncPointApplication
import com.dalvano.app.core.analysis.deepscan.ReportStatus
import com.dalvano.app.core.analysis.patterns.EvidenceStage
import com.dalvano.app.core.analysis.patterns.PatternKind
import com.dalvano.app.core.analysis.semantic.SemanticAnalysisStatus
import com.dalvano.app.core.billing.AnalysisProductCatalog
import com.dalvano.app.core.model.EntryValues
import com.dalvano.app.core.model.SynchronicityType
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
import com.dalvano.app.feature.insights.EverydayExposureRoute
import com.dalvano.app.feature.insights.EvidenceRoute
import com.dalvano.app.feature.insights.InsightDetailRoute
import com.dalvano.app.feature.insights.PATTERNS_CONTENT_TEST_TAG
import com.dalvano.app.feature.insights.PatternsRoute
import com.dalvano.app.feature.more.MoreRoute
import com.dalvano.app.feature.reports.AnalysisHistoryRoute
import com.dalvano.app.feature.reports.DeepScanReportRoute
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AnalysisScreensTest {
    @get:Rule
    val rule = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<SyncPointApplication>()
    private val container = app.appContainer

    private fun await(text: String) = rule.waitUntil(30_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** One entry a day up to yesterday; [types] gives each its trigger and matching type. */
    private fun journal(count: Int, types: (Int) -> Pair<SynchronicityType, SynchronicityType>) = runBlocking {
        val start = Instant.now().minus(Duration.ofDays(count + 1L))
        (0 until count).map { index ->
            val (trigger, matching) = types(index)
            container.entryRepository.create(
                EntryValues(start.plus(Duration.ofDays(index.toLong())), "UTC", "trigger $index", "match $index", type = trigger, matchingType = matching, significance = 3),
            )
        }
    }

    @Test
    fun patternsInsightAndEvidenceShowTheRelationshipTheEntriesHold() {
        // 12 Word → Number entries among 28 of mixed types.
        journal(40) { i -> if (i % 10 < 3) Word to Number else listOf(Person, Place, Event)[i % 3] to listOf(Media, Thought, Other)[(i / 3) % 3] }
        val snapshot = runBlocking { container.patternsAnalysisRepository.latestSnapshot() }
        val pattern = snapshot.patterns.single { it.kind == PatternKind.Relationship && it.stage >= EvidenceStage.Supported }
        val insight = snapshot.insights.first { it.patternId == pattern.id }
        var openPattern by mutableStateOf<String?>(null)
        var evidence by mutableStateOf(false)
        var left by mutableStateOf(false)
        rule.setContent {
            val id = openPattern
            when {
                left -> Unit
                id == null -> PatternsRoute(container, {}, { openPattern = it }, {})
                !evidence -> InsightDetailRoute(container, id, {}, { evidence = true })
                else -> EvidenceRoute(container, id, {}, {})
            }
        }
        rule.waitUntil(30_000) {
            runCatching { rule.onNodeWithTag(PATTERNS_CONTENT_TEST_TAG).performScrollToNode(hasText(insight.title)) }.isSuccess
        }
        rule.onAllNodesWithText(insight.title).onFirst().performClick()
        await(insight.summary)
        rule.onNodeWithText("${insight.supportingEntryIds.size} supporting entries").assertExists()
        rule.onNodeWithText("Evidence").performScrollTo().performClick()
        await("trigger 0")
        rule.onNodeWithText("${insight.supportingEntryIds.size} supporting entries").assertExists()
        // The analysis listens for calendar changes until its screens have been gone a while: let it
        // stop inside this test, not after the app is torn down.
        left = true
        rule.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            shadowOf(app).registeredReceivers.isEmpty()
        }
    }

    @Test
    fun everydayExposureShowsItsCounts() {
        journal(3) { Word to Number }
        val summary = runBlocking {
            withTimeout(30_000) { container.commonOccurrenceAnalysisRepository.observeEverydayExposureSummary().first { it != null }!! }
        }
        rule.setContent { EverydayExposureRoute(container, onBack = {}) }
        await("Breakdown")
        rule.onNodeWithText("3 of 3 recent entries analyzed").assertExists()
        rule.onNodeWithText("Common words: ${summary.commonWordCount}").assertExists()
        rule.onNodeWithText("Familiar witnesses: ${summary.familiarWitnessCount}").assertExists()
    }

    @Test
    fun completeReportShowsInAnalysisHistoryAndOpens() {
        runBlocking { container.cloudConsentRepository.setAllowed(true) }
        journal(15) { Word to Number }
        val report = runBlocking {
            // The scan is queued once the entries' semantic analyses are in, so its input stays the same.
            withTimeout(30_000) {
                container.semanticAnalysisRepository.observeAll().first { all -> all.count { it.status == SemanticAnalysisStatus.COMPLETE } == 15 }
            }
            // The only way to a paid scan outside the store: a grant written here, among the tests.
            container.database.billingDao().insertEntitlementIfAbsent(
                AnalysisEntitlementEntity(
                    UUID.randomUUID().toString(), AnalysisProductCatalog.deepScan.productId, "test", null,
                    RoomEntitlementRepository.AVAILABLE, 1, 1, 0, 0, 0,
                ),
            )
            val id = (container.deepScanCoordinator.startNew() as StartDeepScanResult.Started).reportId
            withTimeout(30_000) { container.deepScanRepository.observeReport(id).first { it?.status == ReportStatus.COMPLETE }!! }
        }
        var screen by mutableStateOf("more")
        rule.setContent {
            when (screen) {
                "more" -> MoreRoute(container, {}, {}, {}, {}, { screen = "history" }, {}, {})
                "history" -> AnalysisHistoryRoute(container, {}, { screen = it })
                else -> DeepScanReportRoute(container, screen, {}, {})
            }
        }
        rule.onNodeWithText("Analysis history").performScrollTo().performClick()
        await("Complete")
        rule.onNodeWithText("Open report").performClick()
        await(report.structuredContent!!.title)
    }
}
