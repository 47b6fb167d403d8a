/*
 * Builds HomeViewModel instances for ViewModelProvider from dependencies captured when the factory
 * is made: repositories, an analyzer, a clock, a zone supplier, several flows and two suspend
 * functions for deep scans. Each create call checks the requested class and passes every held
 * dependency into a new HomeViewModel.
 */
package com.dalvano.app.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.dalvano.app.core.analysis.SynchronicityAnalyzer
import com.dalvano.app.core.analysis.deepscan.AnalysisReport
import com.dalvano.app.core.analysis.deepscan.AnalysisReportSummary
import com.dalvano.app.core.analysis.spotlight.DataSpotlightRepository
import com.dalvano.app.core.billing.BillingCatalog
import com.dalvano.app.core.billing.EntitlementSummary
import com.dalvano.app.core.profile.ProfileRepository
import com.dalvano.app.data.deepscan.StartDeepScanResult
import com.dalvano.app.data.repository.EntryRepository

import java.time.Clock
import java.time.ZoneId

import kotlinx.coroutines.flow.Flow

/**
 * The zone is a function rather than a ZoneId, so the view model gets the zone at the moment it
 * calls currentZoneProvider, not when this factory is made.
 */
internal class HomeViewModelFactory(
    private val repository: EntryRepository,
    private val analyzer: SynchronicityAnalyzer,
    private val profileRepository: ProfileRepository,
    private val clock: Clock,
    private val currentZoneProvider: () -> ZoneId,
    private val calendarRefreshes: Flow<Unit>,
    private val semanticModelEntryIds: Flow<Set<String>>,
    private val dataSpotlightRepository: DataSpotlightRepository,
    private val billingCatalog: Flow<BillingCatalog>,
    private val entitlementSummary: Flow<EntitlementSummary>,
    private val nonterminalReports: Flow<AnalysisReportSummary?>,
    private val latestCompletedReports: Flow<AnalysisReport?>,
    private val startDeepScan: suspend () -> StartDeepScanResult,
    private val retryDeepScan: suspend (String) -> Unit,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Passes only when modelClass is HomeViewModel or one of its supertypes, such as
        // ViewModel; any other class makes require throw IllegalArgumentException before anything
        // is built.
        require(modelClass.isAssignableFrom(HomeViewModel::class.java))
        // The cast to T is unchecked because of type erasure, and the require above limits T to
        // types a HomeViewModel can be assigned to.
        @Suppress("UNCHECKED_CAST")
        return HomeViewModel(
            repository,
            analyzer,
            profileRepository,
            clock,
            currentZoneProvider,
            calendarRefreshes,
            semanticModelEntryIds,
            dataSpotlightRepository,
            billingCatalog,
            entitlementSummary,
            nonterminalReports,
            latestCompletedReports,
            startDeepScan,
            retryDeepScan,
        ) as T
    }
}
