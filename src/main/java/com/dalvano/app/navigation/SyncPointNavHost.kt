/*
 * Hosts the app's Compose navigation: a Scaffold whose bottom bar picks top-level destinations and
 * whose body is a NavHost that maps each SyncPointDestination route to its screen.
 * SyncPointNavHost owns the NavHostController and one SyncPointNavigationActions built on it, and
 * every screen callback and bar click goes through that instance. A bar tap made while NewEntry or
 * EditEntry is showing is not followed at once. It is parked as a pending route with a fresh
 * request id, handed to the editor, and carried out only when the editor confirms the exit or
 * saves. Cancelling drops the parked route, and the editor stays put.
 */
package com.dalvano.app.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.dalvano.app.R
import com.dalvano.app.core.designsystem.component.CosmicHomeBackground
import com.dalvano.app.core.designsystem.theme.LocalCosmicHome
import com.dalvano.app.core.ui.SyncPointBottomBar
import com.dalvano.app.core.ui.SyncPointBottomBarItem
import com.dalvano.app.di.AppContainer
import com.dalvano.app.feature.analysislab.DeferredPaidAnalysisScreen
import com.dalvano.app.feature.detail.EntryDetailRoute
import com.dalvano.app.feature.entries.MyEntriesRoute
import com.dalvano.app.feature.entry.NewEntryRoute
import com.dalvano.app.feature.help.HelpScreen
import com.dalvano.app.feature.home.HomeRoute
import com.dalvano.app.feature.insights.EverydayExposureRoute
import com.dalvano.app.feature.insights.EvidenceRoute
import com.dalvano.app.feature.insights.InsightDetailRoute
import com.dalvano.app.feature.insights.PatternsRoute
import com.dalvano.app.feature.more.MoreRoute
import com.dalvano.app.feature.profile.ProfileRoute
import com.dalvano.app.feature.reports.AnalysisHistoryRoute
import com.dalvano.app.feature.reports.DeepScanReportRoute
import com.dalvano.app.feature.settings.CloudAnalysisSettingsRoute
import com.dalvano.app.feature.stats.StatsRoute
import com.dalvano.app.feature.timeline.TimelineRoute

/**
 * Sets up navigation state and wires the bottom bar to the graph. The parked menu request and its
 * id live here, not in the editor, so the bar and the editor destination read the same state.
 * Clearing pendingMenuRequest turns editorExitRequestId back to null.
 */
@Composable
fun SyncPointNavHost(
    appContainer: AppContainer,
    modifier: Modifier = Modifier,
    onNavigationActionsReady: (SyncPointNavigationActions) -> Unit = {}
) {
    val navController = rememberNavController()
    // Keyed on navController, so there is one actions instance per controller, and anyone holding
    // the instance from onNavigationActionsReady drives the same controller as the graph.
    val navigationActions = remember(navController) { SyncPointNavigationActions(navController) }
    // SideEffect runs after every successful composition, so onNavigationActionsReady can be
    // called many times. Each call passes the same remembered instance as long as the controller
    // is unchanged.
    SideEffect { onNavigationActionsReady(navigationActions) }
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // Recomposes whenever the back stack changes. The destination is derived from the top entry's
    // route pattern and is whatever fromRoute returns for it, which may be null, for example
    // before any entry exists.
    val currentDestination = SyncPointDestination.fromRoute(navBackStackEntry?.destination?.route)
    // Menu navigation requested while an editor is open; saveable so it survives process restore.
    var pendingMenuRequest by rememberSaveable { mutableStateOf<String?>(null) }
    // Bumped once per parked tap and never reset, so ids keep rising across cancels. Two taps that
    // park the same target still give the editor different ids: tapping Stats twice while editing
    // moves the id from 1 to 2 while the parked route stays the same.
    var menuRequestIdSequence by rememberSaveable { mutableLongStateOf(0L) }

    // NewEntry is opened with navigateToNewEntry, and every other target goes through
    // navigateToTopLevel. The lambda is remembered per actions instance, so recompositions reuse
    // it.
    val navigateAfterEditorGuard = remember(navigationActions) {
        { target: SyncPointDestination ->
            when (target) {
                SyncPointDestination.NewEntry -> navigationActions.navigateToNewEntry()
                else -> navigationActions.navigateToTopLevel(target)
            }
        }
    }
    // Not remembered, so each composition builds a fresh lambda that reads the current
    // pendingMenuRequest. If the parked route maps to no destination, nothing happens and the
    // request stays set. Otherwise the editor is left with navigateBack before the parked target
    // is opened, in that order.
    val confirmPendingEditorMenuNavigation: () -> Unit = {
        val pendingDestination = SyncPointDestination.fromRoute(pendingMenuRequest)
        if (pendingDestination != null) {
            // Clear the pending request before leaving the editor.
            pendingMenuRequest = null
            navigationActions.navigateBack()
            navigateAfterEditorGuard(pendingDestination)
        }
    }
    // A null destination counts as home, so the home background is also active when no route is
    // recognised.
    val isHome = currentDestination == SyncPointDestination.Home || currentDestination == null
    CosmicHomeBackground(active = isHome) {
        // imePadding on the Scaffold lifts the whole layout above the keyboard, bar included.
        // innerPadding then combines the safeDrawing insets with the space taken by the bottom
        // bar.
        Scaffold(
            modifier = modifier.imePadding(),
            // Transparent so the shared background shows behind the navigation chrome.
            containerColor = Color.Transparent,
            contentWindowInsets = WindowInsets.safeDrawing,
            bottomBar = {
                CompositionLocalProvider(LocalCosmicHome provides true) {
                    // Tapping the destination already shown does nothing. For example, in
                    // EditEntry the add button targets NewEntry, which differs from EditEntry.
                    // NewEntry's route is parked, the id rises by one, and the editor is asked to
                    // confirm. Tapping add while already in NewEntry is ignored.
                    val onNavigate: (SyncPointDestination) -> Unit = { target: SyncPointDestination ->
                        if (target != currentDestination) {
                            // While an editor is open, the editor has to confirm the exit
                            // before the requested menu route is selected.
                            if (currentDestination == SyncPointDestination.NewEntry ||
                                currentDestination == SyncPointDestination.EditEntry
                            ) {
                                pendingMenuRequest = target.route
                                menuRequestIdSequence += 1L
                            } else {
                                navigateAfterEditorGuard(target)
                            }
                        }
                    }
                    SyncPointNavigationBottomBar(
                        currentDestination = currentDestination,
                        onNavigate = onNavigate
                    )
                }
            }
        ) { innerPadding: PaddingValues ->
            SyncPointNavigationGraph(
                navController = navController,
                appContainer = appContainer,
                navigationActions = navigationActions,
                contentPadding = innerPadding,
                editorExitRequestId = pendingMenuRequest?.let { menuRequestIdSequence },
                onEditorExitConfirmed = confirmPendingEditorMenuNavigation,
                onEditorExitCancelled = { pendingMenuRequest = null }
            )
        }
    }
}

/**
 * Declares one destination per SyncPointDestination route. Each screen gets appContainer and the
 * shared actions, and each is padded by the Scaffold's contentPadding. The editor parameters reach
 * only the NewEntry and EditEntry destinations, and editorExitRequestId is non-null exactly while
 * a menu request is parked.
 */
@Composable
private fun SyncPointNavigationGraph(
    navController: NavHostController,
    appContainer: AppContainer,
    navigationActions: SyncPointNavigationActions,
    contentPadding: PaddingValues,
    editorExitRequestId: Long?,
    onEditorExitConfirmed: () -> Unit,
    onEditorExitCancelled: () -> Unit
) {
    // Home is the start destination, the first screen shown when the graph is created.
    NavHost(
        navController = navController,
        startDestination = SyncPointDestination.Home.route,
        modifier = Modifier.fillMaxSize()
    ) {
        composable(route = SyncPointDestination.Home.route) {
            // The settings callback from home opens the More tab rather than the Settings
            // destination. Timeline opens as a top-level tab, while Patterns, MyEntries and the
            // report use their own actions.
            HomeRoute(
                appContainer = appContainer,
                onAdd = navigationActions::navigateToNewEntry,
                onSettings = { navigationActions.navigateToTopLevel(SyncPointDestination.More) },
                onEntrySelected = navigationActions::navigateToEntryDetail,
                onPatterns = navigationActions::navigateToPatterns,
                onTimeline = { navigationActions.navigateToTopLevel(SyncPointDestination.Timeline) },
                onMyEntries = navigationActions::navigateToMyEntries,
                onAnalysisLab = navigationActions::navigateToAnalysisLab,
                onReport = navigationActions::navigateToDeepScanReport,
                modifier = Modifier.padding(contentPadding)
            )
        }
        composable(route = SyncPointDestination.Timeline.route) {
            TimelineRoute(
                appContainer = appContainer,
                onAdd = navigationActions::navigateToNewEntry,
                modifier = Modifier.padding(contentPadding)
            )
        }
        composable(route = SyncPointDestination.Stats.route) {
            StatsRoute(
                appContainer = appContainer,
                modifier = Modifier.padding(contentPadding)
            )
        }
        composable(route = SyncPointDestination.More.route) {
            MoreRoute(
                appContainer = appContainer,
                onProfile = navigationActions::navigateToProfile,
                onStats = { navigationActions.navigateToTopLevel(SyncPointDestination.Stats) },
                onMyEntries = navigationActions::navigateToMyEntries,
                onPatterns = navigationActions::navigateToPatterns,
                onPurchasesReports = navigationActions::navigateToAnalysisHistory,
                onSettings = navigationActions::navigateToSettings,
                onHelp = navigationActions::navigateToHelp,
                modifier = Modifier.padding(contentPadding)
            )
        }
        composable(route = SyncPointDestination.NewEntry.route) {
            // Rebuilt on each composition of this destination, so it sees the current
            // editorExitRequestId. A save made after a parked bar tap therefore goes through
            // onEditorExitConfirmed, which leaves the editor and opens the parked destination.
            val guardedOnSaved: (String) -> Unit = { entryId: String ->
                // A pending exit request is completed by the save; otherwise the usual
                // post-save navigation runs.
                if (editorExitRequestId != null) {
                    onEditorExitConfirmed()
                } else {
                    navigationActions.navigateAfterEntrySaved()
                }
            }
            // The editor gets the request id together with the confirm and cancel callbacks. The
            // id changes with every parked tap, even when the target is the same, so a repeated
            // tap still differs from the previous one.
            NewEntryRoute(
                appContainer = appContainer,
                onBack = navigationActions::navigateBack,
                onSaved = guardedOnSaved,
                modifier = Modifier
                    .padding(contentPadding)
                    .consumeWindowInsets(contentPadding),
                exitRequestId = editorExitRequestId,
                onExitConfirmed = onEditorExitConfirmed,
                onExitCancelled = onEditorExitCancelled
            )
        }
        composable(route = SyncPointDestination.Profile.route) {
            ProfileRoute(
                appContainer = appContainer,
                onBack = navigationActions::navigateBack,
                modifier = Modifier.padding(contentPadding)
            )
        }
        composable(route = SyncPointDestination.MyEntries.route) {
            MyEntriesRoute(
                appContainer = appContainer,
                onNavigateBack = navigationActions::navigateBack,
                onOpenEntryDetail = navigationActions::navigateToEntryDetail,
                onEditEntry = navigationActions::navigateToEditEntry,
                modifier = Modifier.padding(contentPadding)
            )
        }
        composable(route = SyncPointDestination.Help.route) {
            HelpScreen(
                onBack = navigationActions::navigateBack,
                modifier = Modifier.padding(contentPadding)
            )
        }
        composable(route = SyncPointDestination.Patterns.route) {
            PatternsRoute(
                appContainer = appContainer,
                onNavigateBack = navigationActions::navigateBack,
                onOpenInsightDetail = navigationActions::navigateToInsightDetail,
                onOpenEverydayExposure = navigationActions::navigateToEverydayExposure,
                modifier = Modifier.padding(contentPadding)
            )
        }
        composable(route = SyncPointDestination.EverydayExposure.route) {
            EverydayExposureRoute(
                appContainer = appContainer,
                onBack = navigationActions::navigateBack,
                modifier = Modifier.padding(contentPadding)
            )
        }
        composable(route = SyncPointDestination.Settings.route) {
            CloudAnalysisSettingsRoute(
                appContainer = appContainer,
                onBack = navigationActions::navigateBack,
                modifier = Modifier.padding(contentPadding)
            )
        }
        // AnalysisLab and PurchasesReports both use DeferredPaidAnalysisScreen and differ only in
        // the title string resolved here.
        composable(route = SyncPointDestination.AnalysisLab.route) {
            val title = stringResource(R.string.analysis_lab_title)
            DeferredPaidAnalysisScreen(
                title = title,
                onBack = navigationActions::navigateBack,
                modifier = Modifier.padding(contentPadding)
            )
        }
        composable(route = SyncPointDestination.PurchasesReports.route) {
            val title = stringResource(R.string.purchases_reports_title)
            DeferredPaidAnalysisScreen(
                title = title,
                onBack = navigationActions::navigateBack,
                modifier = Modifier.padding(contentPadding)
            )
        }
        composable(route = SyncPointDestination.AnalysisHistory.route) {
            AnalysisHistoryRoute(
                appContainer = appContainer,
                onBack = navigationActions::navigateBack,
                onReport = navigationActions::navigateToDeepScanReport,
                modifier = Modifier.padding(contentPadding)
            )
        }
        // The report id is read from the route argument. requireNotNull throws
        // IllegalArgumentException if the entry carries no such string, so this destination must
        // be opened with the id filled in.
        composable(
            route = SyncPointDestination.DeepScanReport.route,
            arguments = listOf(navArgument(REPORT_ID_ARGUMENT) { type = NavType.StringType })
        ) { backStackEntry ->
            val reportId = requireNotNull(backStackEntry.arguments?.getString(REPORT_ID_ARGUMENT))
            DeepScanReportRoute(
                appContainer = appContainer,
                reportId = reportId,
                onBack = navigationActions::navigateBack,
                onEntry = navigationActions::navigateToEntryDetail,
                modifier = Modifier.padding(contentPadding)
            )
        }
        composable(
            route = SyncPointDestination.InsightDetail.route,
            arguments = listOf(navArgument(PATTERN_ID_ARGUMENT) { type = NavType.StringType })
        ) { backStackEntry ->
            val patternId = requireNotNull(backStackEntry.arguments?.getString(PATTERN_ID_ARGUMENT))
            // Evidence is opened with the same patternId this destination received, not with an id
            // supplied by the screen.
            InsightDetailRoute(
                appContainer = appContainer,
                patternId = patternId,
                onNavigateBack = navigationActions::navigateBack,
                onOpenEvidence = { navigationActions.navigateToInsightEvidence(patternId) },
                modifier = Modifier.padding(contentPadding)
            )
        }
        composable(
            route = SyncPointDestination.InsightEvidence.route,
            arguments = listOf(navArgument(PATTERN_ID_ARGUMENT) { type = NavType.StringType })
        ) { backStackEntry ->
            val patternId = requireNotNull(backStackEntry.arguments?.getString(PATTERN_ID_ARGUMENT))
            EvidenceRoute(
                appContainer = appContainer,
                patternId = patternId,
                onNavigateBack = navigationActions::navigateBack,
                onOpenEntry = navigationActions::navigateToEntryDetail,
                modifier = Modifier.padding(contentPadding)
            )
        }
        composable(
            route = SyncPointDestination.EntryDetail.route,
            arguments = listOf(navArgument(ENTRY_ID_ARGUMENT) { type = NavType.StringType })
        ) { backStackEntry ->
            val entryId = requireNotNull(backStackEntry.arguments?.getString(ENTRY_ID_ARGUMENT))
            // Entry detail is reached from Home, MyEntries, DeepScanReport and Evidence, and each
            // of them passes an entry id.
            EntryDetailRoute(
                appContainer = appContainer,
                entryId = entryId,
                onBack = navigationActions::navigateBack,
                modifier = Modifier.padding(contentPadding)
            )
        }
        // Editing reuses NewEntryRoute with the entry id. The same exit guard and save routing
        // therefore apply as for a new entry, and the bar treats EditEntry as an editor too.
        composable(
            route = SyncPointDestination.EditEntry.route,
            arguments = listOf(navArgument(ENTRY_ID_ARGUMENT) { type = NavType.StringType })
        ) { backStackEntry ->
            val entryId = requireNotNull(backStackEntry.arguments?.getString(ENTRY_ID_ARGUMENT))
            val guardedOnSaved: (String) -> Unit = { savedEntryId: String ->
                if (editorExitRequestId != null) {
                    onEditorExitConfirmed()
                } else {
                    navigationActions.navigateAfterEntrySaved()
                }
            }
            NewEntryRoute(
                appContainer = appContainer,
                onBack = navigationActions::navigateBack,
                onSaved = guardedOnSaved,
                entryId = entryId,
                modifier = Modifier
                    .padding(contentPadding)
                    // The padded insets are consumed so they are not applied again inside the editor.
                    .consumeWindowInsets(contentPadding),
                exitRequestId = editorExitRequestId,
                onExitConfirmed = onEditorExitConfirmed,
                onExitCancelled = onEditorExitCancelled
            )
        }
    }
}

/**
 * Builds the four tab items in the order Home, Timeline, Stats, More, plus a separate add action
 * that always targets NewEntry. Both kinds of click end in onNavigate, where the same-destination
 * check and the editor guard apply.
 */
@Composable
private fun SyncPointNavigationBottomBar(
    currentDestination: SyncPointDestination?,
    onNavigate: (SyncPointDestination) -> Unit
) {
    val items = listOf(
        navigationBottomBarItem(
            destination = SyncPointDestination.Home,
            icon = ImageVector.vectorResource(R.drawable.ic_home)
        ),
        navigationBottomBarItem(
            destination = SyncPointDestination.Timeline,
            icon = ImageVector.vectorResource(R.drawable.ic_timeline)
        ),
        navigationBottomBarItem(
            destination = SyncPointDestination.Stats,
            icon = ImageVector.vectorResource(R.drawable.ic_stats)
        ),
        navigationBottomBarItem(
            destination = SyncPointDestination.More,
            icon = ImageVector.vectorResource(R.drawable.ic_more)
        )
    )
    val navigationDescription = stringResource(R.string.navigation_primary_description)
    val newEntryActionDescription = stringResource(R.string.navigation_new_entry)
    // The bar reports clicks by item key, which is the destination's route. The key is mapped back
    // with fromRoute, and the click is dropped if no destination matches.
    val onItemSelected: (String) -> Unit = remember(onNavigate) {
        { route: String -> SyncPointDestination.fromRoute(route)?.let(onNavigate) }
    }
    val onNewEntryClick = remember(onNavigate) {
        { onNavigate(SyncPointDestination.NewEntry) }
    }
    // selectedKey is the current destination's route, or null when none is recognised.
    SyncPointBottomBar(
        items = items,
        selectedKey = currentDestination?.route,
        navigationContentDescription = navigationDescription,
        addContentDescription = newEntryActionDescription,
        onNavigate = onItemSelected,
        onAdd = onNewEntryClick
    )
}

// Builds a bottom bar item with its localized label and action description.
@Composable
private fun navigationBottomBarItem(
    destination: SyncPointDestination,
    icon: ImageVector
): SyncPointBottomBarItem {
    // The label is resolved first because it is also the format argument of the action description
    // string.
    val label = stringResource(destination.labelResource)
    return SyncPointBottomBarItem(
        key = destination.route,
        label = label,
        actionContentDescription = stringResource(R.string.navigation_destination_action, label),
        icon = icon
    )
}
