package com.dalvano.app.core.designsystem.theme

import androidx.compose.ui.unit.Dp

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
    val compactScreenPadding: Dp = Dp(16f),
    val mediumScreenPadding: Dp = Dp(24f),
    val expandedScreenPadding: Dp = Dp(32f),
    val compactBreakpoint: Dp = Dp(600f),
    val expandedBreakpoint: Dp = Dp(840f),

    val standardCardPadding: Dp = Dp(16f),
    val denseCardPadding: Dp = Dp(12f),
    val outlineWidth: Dp = Dp(1f),
    val focusedOutlineWidth: Dp = Dp(2f),

    val primaryButtonHeight: Dp = Dp(56f),

    /**
     * 48dp is used as the interactive touch floor, even where the visual size is smaller.
     */
    val minimumTouchTarget: Dp = Dp(48f),
    val singleLineInputHeight: Dp = Dp(56f),
    val multilineInputMinimumHeight: Dp = Dp(112f),
    val chipVisualHeight: Dp = Dp(32f),

    /**
     * The star affordance is 32dp even though its minimum touch target is wider.
     */
    val starVisualSize: Dp = Dp(32f),

    val emptyStateIconSize: Dp = Dp(64f),

    /**
     * The add-entry action provides a 64dp center target.
     */
    val centerAddTarget: Dp = Dp(64f),
    val bottomBarAddOverlap: Dp = Dp(18f),

    val standardLogoSize: Dp = Dp(48f),
    val compactLogoSize: Dp = Dp(32f),
    val homeOrbSize: Dp = Dp(136f),

    val pinnedAppBarHeight: Dp = Dp(64f),

    val choiceTileWidth: Dp = Dp(96f),
    val choiceTileMinimumHeight: Dp = Dp(72f),
    val compactMetricWidth: Dp = Dp(144f),
    val homeMetricMinimumWidth: Dp = Dp(104f),
    val timelineCardCollapseWidth: Dp = Dp(300f),
    val timelineGutterWidth: Dp = Dp(72f),

    /**
     * The timeline connector rail uses a 2dp line/marker track.
     */
    val timelineRailStrokeWidth: Dp = Dp(2f),
    val timelineRailMarkerSize: Dp = Dp(12f),
    val homeTimelineMaxWidth: Dp = Dp(760f),
    val editorMaxWidth: Dp = Dp(720f),

    /**
     * The 960dp shared content frame for statistics surfaces.
     */
    val statsMaxWidth: Dp = Dp(960f),

    val bottomBarHeight: Dp = Dp(76f),

    /**
     * Functional UI icons use a 24dp visual size, with a 44dp container around them.
     */
    val functionalIconSize: Dp = Dp(24f),
    val functionalIconContainerSize: Dp = Dp(44f),

    /**
     * Marker size for chart entries.
     */
    val entryAnalysisMarkerSize: Dp = Dp(12f),

    val chartDonutStrokeWidth: Dp = Dp(12f),
    val chartDonutSize: Dp = Dp(160f),
    val chartBarAreaHeight: Dp = Dp(144f),
    val chartBarMinimumWidth: Dp = Dp(44f),
    val chartBarMaximumWidth: Dp = Dp(72f),
    val chartHorizontalTrackHeight: Dp = Dp(10f),
    val chartLegendStackBreakpoint: Dp = Dp(360f),
    val headerActionStackBreakpoint: Dp = Dp(360f),
    val editorFieldStackBreakpoint: Dp = Dp(360f),

    /**
     * Height of a skeleton body line while loading.
     */
    val skeletonLineHeight: Dp = Dp(16f),
    val loadingPlaceholderPrimaryWidth: Dp = Dp(160f),
    val loadingPlaceholderPrimaryHeight: Dp = Dp(16f),
    val loadingPlaceholderSecondaryWidth: Dp = Dp(240f),
    val loadingPlaceholderSecondaryHeight: Dp = Dp(12f),
)
