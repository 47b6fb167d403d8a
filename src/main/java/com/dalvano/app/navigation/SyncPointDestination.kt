/*
 * Defines the app's fixed set of navigation destinations, each pairing a route string with a
 * string resource for its label. Five destinations are parameterised: their route is a template
 * whose last segment is a brace-wrapped argument name taken from the constants at the bottom. The
 * companion's builder functions produce the matching concrete path for a given id. fromRoute maps
 * a route string back to its destination object, and topLevel lists the four top-level
 * destinations.
 */
package com.dalvano.app.navigation

import androidx.annotation.StringRes
import com.dalvano.app.R

/**
 * route is either a fixed path or a template such as "entry-detail/{entryId}". The annotation on
 * the constructor parameter lets lint check that labelResource is a string resource id.
 */
sealed class SyncPointDestination(
    val route: String,
    @param:StringRes val labelResource: Int,
) {
    companion object {
        /**
         * Fills the template's argument segment, so entryDetailRoute("42") gives
         * "entry-detail/42", which lines up segment by segment with EntryDetail.route. Each
         * builder's prefix must stay identical to its destination's template prefix.
         */
        fun entryDetailRoute(entryId: String): String = "entry-detail/$entryId"

        fun editEntryRoute(entryId: String): String = "edit-entry/$entryId"

        fun insightDetailRoute(patternId: String): String = "insight-detail/$patternId"

        fun insightEvidenceRoute(patternId: String): String = "insight-evidence/$patternId"

        fun deepScanReportRoute(reportId: String): String = "deep-scan-report/$reportId"

        /**
         * This getter builds a new list on every read, in the order Home, Timeline, Stats, More.
         */
        val topLevel: List<SyncPointDestination> get() = listOf(
            Home,
            Timeline,
            Stats,
            More,
        )

        /**
         * Matching uses exact string equality, with one branch for each of the 19 objects. A
         * parameterised destination is found only through its template, for example
         * "entry-detail/{entryId}". A concrete path such as "entry-detail/42", an unknown string
         * or null all return null.
         */
        fun fromRoute(route: String?): SyncPointDestination? = when (route) {
            Home.route -> Home
            Timeline.route -> Timeline
            Stats.route -> Stats
            More.route -> More
            NewEntry.route -> NewEntry
            Profile.route -> Profile
            MyEntries.route -> MyEntries
            Help.route -> Help
            Patterns.route -> Patterns
            EverydayExposure.route -> EverydayExposure
            Settings.route -> Settings
            AnalysisLab.route -> AnalysisLab
            PurchasesReports.route -> PurchasesReports
            AnalysisHistory.route -> AnalysisHistory
            DeepScanReport.route -> DeepScanReport
            InsightDetail.route -> InsightDetail
            InsightEvidence.route -> InsightEvidence
            EntryDetail.route -> EntryDetail
            EditEntry.route -> EditEntry
            else -> null
        }
    }

    data object Home : SyncPointDestination(
        route = "home",
        labelResource = R.string.navigation_home,
    )

    data object Timeline : SyncPointDestination(
        route = "timeline",
        labelResource = R.string.navigation_timeline,
    )

    data object Stats : SyncPointDestination(
        route = "stats",
        labelResource = R.string.navigation_stats,
    )

    data object More : SyncPointDestination(
        route = "more",
        labelResource = R.string.navigation_more,
    )

    data object NewEntry : SyncPointDestination(
        route = "new-entry",
        labelResource = R.string.navigation_new_entry,
    )

    data object Profile : SyncPointDestination(
        route = "profile",
        labelResource = R.string.profile_title,
    )

    data object MyEntries : SyncPointDestination(
        route = "my-entries",
        labelResource = R.string.my_entries_title,
    )

    data object Help : SyncPointDestination(
        route = "help",
        labelResource = R.string.help_title,
    )

    data object Patterns : SyncPointDestination(
        route = "patterns",
        labelResource = R.string.patterns_title,
    )

    data object EverydayExposure : SyncPointDestination(
        route = "everyday-exposure",
        labelResource = R.string.everyday_exposure_title,
    )

    data object Settings : SyncPointDestination(
        route = "settings",
        labelResource = R.string.settings_title,
    )

    data object AnalysisLab : SyncPointDestination(
        route = "analysis-lab",
        labelResource = R.string.analysis_lab_title,
    )

    data object PurchasesReports : SyncPointDestination(
        route = "purchases-reports",
        labelResource = R.string.purchases_reports_title,
    )

    data object AnalysisHistory : SyncPointDestination(
        route = "analysis-history",
        labelResource = R.string.analysis_history_title,
    )

    /**
     * The string template expands to "deep-scan-report/{reportId}", which has the same prefix as
     * deepScanReportRoute.
     */
    data object DeepScanReport : SyncPointDestination(
        route = "deep-scan-report/{$REPORT_ID_ARGUMENT}",
        labelResource = R.string.deep_scan_report_title,
    )

    /**
     * InsightDetail and InsightEvidence share the patternId placeholder and differ only in prefix.
     */
    data object InsightDetail : SyncPointDestination(
        route = "insight-detail/{$PATTERN_ID_ARGUMENT}",
        labelResource = R.string.patterns_detail_title,
    )

    data object InsightEvidence : SyncPointDestination(
        route = "insight-evidence/{$PATTERN_ID_ARGUMENT}",
        labelResource = R.string.patterns_evidence_title,
    )

    data object EntryDetail : SyncPointDestination(
        route = "entry-detail/{$ENTRY_ID_ARGUMENT}",
        labelResource = R.string.entry_detail_title,
    )

    data object EditEntry : SyncPointDestination(
        route = "edit-entry/{$ENTRY_ID_ARGUMENT}",
        labelResource = R.string.edit_entry_title,
    )
}

/**
 * These names are the placeholders inside the route templates, so renaming one changes every route
 * that embeds it.
 */
const val ENTRY_ID_ARGUMENT: String = "entryId"
const val PATTERN_ID_ARGUMENT: String = "patternId"
const val REPORT_ID_ARGUMENT: String = "reportId"
