/*
 * Wraps one NavHostController with a method per screen, each turning a destination or id into a
 * route and navigating there. Most of these methods set launchSingleTop, so a repeated request
 * does not stack a second copy of the top screen. Top-level screens go through navigateToTopLevel,
 * which reuses an existing back stack entry before pushing a new one, and navigateAfterEntrySaved
 * falls back to Home when nothing can be popped.
 */
package com.dalvano.app.navigation

import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

class SyncPointNavigationActions(private val navController: NavHostController) {
    fun navigateToTopLevel(destination: SyncPointDestination) {
        // Any destination outside SyncPointDestination.topLevel makes require throw
        // IllegalArgumentException with this message.
        require(destination in SyncPointDestination.topLevel) {
            "Only top-level destinations can use the top-level navigation policy"
        }
        // The destination is already on screen, so there is nothing to do.
        if (navController.currentDestination?.route == destination.route) return
        // If the route is already on the back stack, popping down to it while saving the popped
        // screens' state is enough; a false result means the route was not found.
        if (navController.popBackStack(destination.route, inclusive = false, saveState = true)) return

        navController.navigate(destination.route) {
            launchSingleTop = true
            restoreState = true
            // Clears everything above the graph's start destination and saves that state, so the
            // stack stays shallow and restoreState can bring a tab's screens back later.
            popUpTo(navController.graph.findStartDestination().id) {
                saveState = true
            }
        }
    }

    fun navigateToNewEntry() {
        navController.navigate(SyncPointDestination.NewEntry.route) {
            launchSingleTop = true
        }
    }

    /**
     * The Boolean from popBackStack is discarded here, unlike in navigateAfterEntrySaved.
     */
    fun navigateBack() {
        navController.popBackStack()
    }

    fun navigateToProfile() {
        navController.navigate(SyncPointDestination.Profile.route) {
            launchSingleTop = true
        }
    }

    fun navigateToMyEntries() {
        navController.navigate(SyncPointDestination.MyEntries.route) {
            launchSingleTop = true
        }
    }

    fun navigateToHelp() {
        navController.navigate(SyncPointDestination.Help.route) {
            launchSingleTop = true
        }
    }

    fun navigateToPatterns() {
        navController.navigate(SyncPointDestination.Patterns.route) {
            launchSingleTop = true
        }
    }

    fun navigateToEverydayExposure() {
        navController.navigate(SyncPointDestination.EverydayExposure.route) {
            launchSingleTop = true
        }
    }

    fun navigateToSettings() {
        navController.navigate(SyncPointDestination.Settings.route) {
            launchSingleTop = true
        }
    }

    fun navigateToAnalysisLab() {
        navController.navigate(SyncPointDestination.AnalysisLab.route) {
            launchSingleTop = true
        }
    }

    fun navigateToPurchasesReports() {
        navController.navigate(SyncPointDestination.PurchasesReports.route) {
            launchSingleTop = true
        }
    }

    fun navigateToAnalysisHistory() {
        navController.navigate(SyncPointDestination.AnalysisHistory.route) {
            launchSingleTop = true
        }
    }

    fun navigateToDeepScanReport(reportId: String) {
        navController.navigate(SyncPointDestination.deepScanReportRoute(reportId)) {
            launchSingleTop = true
        }
    }

    fun navigateToInsightDetail(patternId: String) {
        navController.navigate(SyncPointDestination.insightDetailRoute(patternId)) {
            launchSingleTop = true
        }
    }

    fun navigateToInsightEvidence(patternId: String) {
        navController.navigate(SyncPointDestination.insightEvidenceRoute(patternId)) {
            launchSingleTop = true
        }
    }

    fun navigateToEntryDetail(entryId: String) {
        navController.navigate(SyncPointDestination.entryDetailRoute(entryId)) {
            launchSingleTop = true
        }
    }

    fun navigateToEditEntry(entryId: String) {
        navController.navigate(SyncPointDestination.editEntryRoute(entryId)) {
            launchSingleTop = true
        }
    }

    fun navigateAfterEntrySaved() {
        // A false result means nothing was popped, for example when the entry screen was alone on
        // the stack; Home is then opened through the top-level policy.
        if (!navController.popBackStack()) {
            navigateToTopLevel(SyncPointDestination.Home)
        }
    }
}
