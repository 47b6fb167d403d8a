/*
 * Runs DeepScanCoordinator end to end against an in-memory database, with consent allowed and a
 * stub patterns repository that returns an empty snapshot. The provider is either the Firebase one
 * or a Gemini provider whose client always throws a quota failure. The first test checks that a
 * scan needs an entitlement, spends it and ends in a complete report whose person finding cites
 * exactly the entries naming one person. The second checks that a failed provider call keeps the
 * scan reserved until cancel returns it. Reports run on Dispatchers.IO, so they are awaited
 * through observeReport under a timeout.
 */
package com.dalvano.app.data.deepscan

import android.app.Application
import android.content.Context

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4

import com.dalvano.app.core.analysis.deepscan.DeepScanCandidateEngine
import com.dalvano.app.core.analysis.deepscan.DeepScanFailure
import com.dalvano.app.core.analysis.deepscan.DeepScanFindingKind
import com.dalvano.app.core.analysis.deepscan.DeepScanProvider
import com.dalvano.app.core.analysis.deepscan.DeepScanReportAssembler
import com.dalvano.app.core.analysis.deepscan.ReportStatus
import com.dalvano.app.core.analysis.patterns.PatternsAnalysisPolicy
import com.dalvano.app.core.analysis.patterns.PatternsAnalysisRepository
import com.dalvano.app.core.analysis.patterns.PatternsAnalysisState
import com.dalvano.app.core.analysis.patterns.PatternsSnapshot
import com.dalvano.app.core.analysis.semantic.SemanticServiceState
import com.dalvano.app.core.billing.AnalysisProductCatalog
import com.dalvano.app.core.billing.EntitlementSummary
import com.dalvano.app.core.model.EntryValues
import com.dalvano.app.core.privacy.CloudConsent
import com.dalvano.app.core.privacy.CloudConsentDecision
import com.dalvano.app.core.privacy.CloudConsentGate
import com.dalvano.app.core.validation.EntryValidator
import com.dalvano.app.data.billing.RoomEntitlementRepository
import com.dalvano.app.data.local.SyncPointDatabase
import com.dalvano.app.data.local.entity.AnalysisEntitlementEntity
import com.dalvano.app.data.repository.RoomEntryRepository
import com.dalvano.app.data.semantic.FirebaseGeminiProviderFactory
import com.dalvano.app.data.semantic.GeminiClientException
import com.dalvano.app.data.semantic.GeminiClientFailure
import com.dalvano.app.data.semantic.GeminiStructuredClient
import com.dalvano.app.data.semantic.RoomSemanticAnalysisRepository

import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class DeepScanCoordinatorTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Fields are built for each test instance, so every test starts from an empty database and an
     * unspent balance.
     */
    private val database = Room.inMemoryDatabaseBuilder(context, SyncPointDatabase::class.java).build()
    private val clock = Clock.systemUTC()
    private val entries = RoomEntryRepository(database, EntryValidator(), clock)
    private val gate = CloudConsentGate(MutableStateFlow(CloudConsent(CloudConsentDecision.ALLOWED, 1)))
    private val reports = RoomDeepScanRepository(database, clock)
    private val entitlements = RoomEntitlementRepository(database, clock)

    @After
    fun close() {
        gate.close()
        database.close()
    }

    /**
     * The tests differ only in the provider; the semantic repository always uses the Firebase
     * factory with the shared gate.
     */
    private fun coordinator(provider: DeepScanProvider) = DeepScanCoordinator(
        entryRepository = entries,
        semanticRepository = RoomSemanticAnalysisRepository(
            entries, database.semanticAnalysisDao(), FirebaseGeminiProviderFactory.create(context, gate), { null }, clock, Dispatchers.IO,
        ),
        patternsRepository = object : PatternsAnalysisRepository {
            override fun observeState() = emptyFlow<PatternsAnalysisState>()
            override suspend fun latestSnapshot() =
                PatternsSnapshot(Instant.EPOCH, 0, "patterns-test", PatternsAnalysisPolicy.production, emptyList(), emptyList(), emptyList())
            override fun retry() = Unit
        },
        deepScanRepository = reports,
        candidateEngine = DeepScanCandidateEngine(),
        provider = provider,
        reportAssembler = DeepScanReportAssembler(),
        computationDispatcher = Dispatchers.IO,
    )

    // Fifteen entries three days apart; every fourth one names Alex.
    private suspend fun journal(): List<String> = (1..15).map { day ->
        val eventAt = Instant.parse("2025-01-01T10:00:00Z").plus(Duration.ofDays(3L * day))
        // Days 4, 8 and 12 qualify, so 3 of the 15 entries carry the person; ids come back in
        // creation order.
        val people = if (day % 4 == 0) listOf("Alex") else emptyList()
        entries.create(EntryValues(eventAt, "UTC", "thought of thing $day", "saw thing $day", people = people)).id
    }

    // The only way to a paid scan outside the store: a grant written here, among the tests.
    private suspend fun grantOneScan() = database.billingDao().insertEntitlementIfAbsent(
        AnalysisEntitlementEntity(
            UUID.randomUUID().toString(), AnalysisProductCatalog.deepScan.productId, "test", null,
            RoomEntitlementRepository.AVAILABLE, 1, 1, 0, 0, 0,
        ),
    )

    /**
     * Takes one reading of the entitlement summary for the deep scan product.
     */
    private suspend fun balance() = entitlements.observeSummary(AnalysisProductCatalog.deepScan.productId).first()

    @Test
    fun paidScanEndsInACompleteReportFoundInTheEntries() = runBlocking {
        val ids = journal()
        val coordinator = coordinator(FirebaseDeepScanProviderFactory.create(context, gate))
        // With no grant written yet, startNew refuses before any report exists.
        assertEquals(StartDeepScanResult.NoEntitlement, coordinator.startNew())

        grantOneScan()
        // The cast fails the test if startNew returns anything other than Started.
        val started = coordinator.startNew() as StartDeepScanResult.Started
        val report = withTimeout(30_000) {
            // first waits for a report row that is COMPLETE; the null-safe check skips emissions
            // made before the row exists.
            reports.observeReport(started.reportId).first { it?.status == ReportStatus.COMPLETE }!!
        }
        val alex = report.structuredContent!!.findings.single { it.kind == DeepScanFindingKind.PERSON_THEME }
        // The qualifying entries sit at indexes 3, 7 and 11, which (index + 1) % 4 == 0 selects,
        // and the finding must list them in that order.
        assertEquals(ids.filterIndexed { index, _ -> (index + 1) % 4 == 0 }, alex.supportingEntryIds)
        // Once the scan completes, the single grant is spent and every count in the summary is 0.
        assertEquals(EntitlementSummary(0, 0, 0, 0), balance())

        // A stored report that no longer decodes lists as failed instead of breaking the list.
        database.openHelper.writableDatabase.execSQL("UPDATE analysis_reports SET structured_content_json = '{'")
        // The UPDATE has no WHERE clause, so the only stored report now holds an unterminated JSON
        // object.
        assertEquals(ReportStatus.FAILED_RETRYABLE, reports.observeReports().first().single().status)
        coordinator.close()
    }

    @Test
    fun failedProviderCallKeepsTheScanReservedUntilCancelGivesItBack() = runBlocking {
        journal()
        grantOneScan()
        val coordinator = coordinator(
            GeminiDeepScanProvider(
                client = object : GeminiStructuredClient {
                    // Every call throws a quota failure, so the scan never receives a model
                    // answer.
                    override suspend fun generate(prompt: String, repairInstruction: String?): String? =
                        throw GeminiClientException(GeminiClientFailure.Quota)
                },
                serviceState = MutableStateFlow(SemanticServiceState.Ready("test-model")),
            ),
        )
        val id = (coordinator.startNew() as StartDeepScanResult.Started).reportId
        val failed = withTimeout(30_000) { reports.observeReport(id).first { it?.status == ReportStatus.FAILED_RETRYABLE }!! }
        assertEquals(DeepScanFailure.QUOTA, failed.failure)
        // The reserved grant shows in the second count, which differs both from the untouched
        // grant and from the spent state of all zeros.
        assertEquals(EntitlementSummary(0, 1, 0, 0), balance())

        // Cancelling marks the report CANCELLED and restores the summary to its state right after
        // the grant.
        coordinator.cancel(id)
        assertEquals(ReportStatus.CANCELLED, reports.observeReport(id).first()!!.status)
        assertEquals(EntitlementSummary(1, 0, 0, 0), balance())
        coordinator.close()
    }
}
