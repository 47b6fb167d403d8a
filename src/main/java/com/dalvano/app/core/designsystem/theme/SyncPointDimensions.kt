package com.dalvano.app.core.designsystem.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Foundation measurements for shared app surfaces.
 */
data class SyncPointDimensions(
    val spacing: SyncPointSpacing = SyncPointSpacing(),
    val radii: SyncPointRadii = SyncPointRadii(),
    val elevation: SyncPointElevation = SyncPointElevation(),

    /**
     * 600dp / 840dp are the compact / medium / expanded thresholds.
     */
    val compactScreenPadding: Dp = 16.dp,
    val mediumScreenPadding: Dp = 24.dp,
    val expandedScreenPadding: Dp = 32.dp,
    val compactBreakpoint: Dp = 600.dp,
    val expandedBreakpoint: Dp = 840.dp,

    val standardCardPadding: Dp = 16.dp,
    val denseCardPadding: Dp = 12.dp,
    val outlineWidth: Dp = 1.dp,
    val focusedOutlineWidth: Dp = 2.dp,

    val primaryButtonHeight: Dp = 56.dp,

    /**
     * 48dp is used as the interactive touch floor, even where the visual size is smaller.
     */
    val minimumTouchTarget: Dp = 48.dp,
    val singleLineInputHeight: Dp = 56.dp,
    val multilineInputMinimumHeight: Dp = 112.dp,
    val chipVisualHeight: Dp = 32.dp,

    /**
     * The star affordance is 32dp even though its minimum touch target is wider.
     */
    val starVisualSize: Dp = 32.dp,

    val emptyStateIconSize: Dp = 64.dp,

    /**
     * The add-entry action provides a 64dp center target.
     */
    val centerAddTarget: Dp = 64.dp,
    val bottomBarAddOverlap: Dp = 18.dp,

    val standardLogoSize: Dp = 48.dp,
    val compactLogoSize: Dp = 32.dp,
    val homeOrbSize: Dp = 136.dp,

    val pinnedAppBarHeight: Dp = 64.dp,

    val choiceTileWidth: Dp = 96.dp,
    val choiceTileMinimumHeight: Dp = 72.dp,
    val compactMetricWidth: Dp = 144.dp,
    val homeMetricMinimumWidth: Dp = 104.dp,
    val timelineCardCollapseWidth: Dp = 300.dp,
    val timelineGutterWidth: Dp = 72.dp,

    /**
     * The timeline connector rail uses a 2dp line/marker track.
     */
    val timelineRailStrokeWidth: Dp = 2.dp,
    val timelineRailMarkerSize: Dp = 12.dp,
    val homeTimelineMaxWidth: Dp = 760.dp,
    val editorMaxWidth: Dp = 720.dp,

    /**
     * The 960dp shared content frame for statistics surfaces.
     */
    val statsMaxWidth: Dp = 960.dp,

    val bottomBarHeight: Dp = 76.dp,

    /**
     * Functional UI icons use a 24dp visual size, with a 44dp container around them.
     */
    val functionalIconSize: Dp = 24.dp,
    val functionalIconContainerSize: Dp = 44.dp,

    /**
     * Marker size for chart entries.
     */
    val entryAnalysisMarkerSize: Dp = 12.dp,

    val chartDonutStrokeWidth: Dp = 12.dp,
    val chartDonutSize: Dp = 160.dp,
    val chartBarAreaHeight: Dp = 144.dp,
    val chartBarMinimumWidth: Dp = 44.dp,
    val chartBarMaximumWidth: Dp = 72.dp,
    val chartHorizontalTrackHeight: Dp = 10.dp,
    val chartLegendStackBreakpoint: Dp = 360.dp,
    val headerActionStackBreakpoint: Dp = 360.dp,
    val editorFieldStackBreakpoint: Dp = 360.dp,

    /**
     * Height of a skeleton body line while loading.
     */
    val skeletonLineHeight: Dp = 16.dp,
    val loadingPlaceholderPrimaryWidth: Dp = 160.dp,
    val loadingPlaceholderPrimaryHeight: Dp = 16.dp,
    val loadingPlaceholderSecondaryWidth: Dp = 240.dp,
    val loadingPlaceholderSecondaryHeight: Dp = 12.dp,
)
