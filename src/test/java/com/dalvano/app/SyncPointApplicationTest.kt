/*
 * Checks that the coordinators started with the application analyse an entry saved through the app
 * container, with no screen involved. The common occurrence state must reach Content while cloud
 * consent is still off. Semantic analysis must reach COMPLETE once consent is allowed.
 */
package com.dalvano.app

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalvano.app.core.analysis.commonoccurrence.EntryCommonOccurrenceState
import com.dalvano.app.core.analysis.semantic.SemanticAnalysisStatus
import com.dalvano.app.core.model.EntryValues
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SyncPointApplicationTest {
    @Test
    fun startedCoordinatorsAnalyseASavedEntry(): Unit = runBlocking {
        val container = ApplicationProvider.getApplicationContext<SyncPointApplication>().appContainer
        val entry = container.entryRepository.create(
            EntryValues(
                eventAt = Instant.parse("2026-03-01T09:00:00Z"), eventZoneId = "UTC",
                triggerEvent = "Thought of my grandmother's old song", matchingEvent = "The song played in a shop",
            )
        )
        withTimeout(20_000) {
            container.commonOccurrenceAnalysisRepository.observeEntryState(entry.id)
                .first { it is EntryCommonOccurrenceState.Content }
        }
        // Semantic analysis is awaited only after consent is set; each wait fails the test after
        // 20 s.
        container.cloudConsentRepository.setAllowed(true)
        withTimeout(20_000) {
            container.semanticAnalysisRepository.observe(entry.id)
                .first { it?.status == SemanticAnalysisStatus.COMPLETE }
        }
    }
}
