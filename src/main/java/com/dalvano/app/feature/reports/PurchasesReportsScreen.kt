/*
 * Renders the purchases and reports screen from a PurchasesReportsUiState and sends every user
 * intent back through the PurchasesReportsActions callbacks, holding no state of its own beyond
 * the scroll position. The public composable draws a header with back navigation, then a centred,
 * width-capped scrolling column that switches on the state: a loading indicator, an error panel,
 * or the content cards. The content shows the deep scan balance, purchase progress notices and
 * catalog availability, followed by a reconciliation card whose buttons check purchases or open
 * history. A new state from the caller is what drives recomposition.
 */
package com.dalvano.app.feature.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

import com.dalvano.app.R
import com.dalvano.app.core.designsystem.component.SecondaryButton
import com.dalvano.app.core.designsystem.component.SyncPointCard
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointAccent
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles
import com.dalvano.app.core.designsystem.theme.screenPaddingFor
import com.dalvano.app.core.designsystem.theme.windowWidthClass
import com.dalvano.app.core.ui.ChildScreenHeader
import com.dalvano.app.core.ui.ErrorState
import com.dalvano.app.core.ui.LoadingState
import com.dalvano.app.core.ui.SectionHeader

/**
 * Entry point for the screen; the caller supplies both the state and the callbacks, so it decides
 * which branch is shown.
 */
@Composable
fun PurchasesReportsScreen(
    state: PurchasesReportsUiState,
    actions: PurchasesReportsActions,
    modifier: Modifier = Modifier,
) {
    val dimensions = LocalSyncPointDimensions.current

    Column(modifier = modifier.fillMaxSize()) {
        ChildScreenHeader(
            title = stringResource(R.string.purchases_reports_title),
            onBack = actions.onBack,
            subtitle = stringResource(R.string.purchases_reports_subtitle),
        )
        // weight(1f) gives this box all the height left below the header, and maxWidth from its
        // constraints is what picks the width class.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // Horizontal padding depends on the available width class.
            val contentPadding = screenPaddingFor(dimensions, windowWidthClass(dimensions, maxWidth))
            Box(modifier = Modifier.fillMaxSize().padding(horizontal = contentPadding), contentAlignment = Alignment.TopCenter) {
                // widthIn caps the column on wide windows and the parent Box centres it at the
                // top; verticalScroll is applied before the vertical padding, so that padding
                // scrolls with the content.
                Column(
                    modifier = Modifier
                        .widthIn(max = dimensions.homeTimelineMaxWidth)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(vertical = dimensions.compactScreenPadding)
                        .testTag("purchases_reports_content"),
                    verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
                ) {
                    // Loading and Error are matched by equality and Content by type check, so
                    // Content is the only branch that carries data.
                    when (state) {
                        PurchasesReportsUiState.Loading -> {
                            LoadingState(
                                message = stringResource(R.string.purchases_reports_loading),
                                accent = SyncPointAccent.Violet,
                            )
                        }

                        // The error action reuses onReconcile with the same label as the reconcile
                        // button, so retrying from an error starts a purchase check.
                        PurchasesReportsUiState.Error -> {
                            ErrorState(
                                icon = ImageVector.vectorResource(R.drawable.ic_warning),
                                title = stringResource(R.string.purchases_reports_error_title),
                                body = stringResource(R.string.purchases_reports_error_body),
                                actionLabel = stringResource(R.string.purchases_reports_check),
                                onAction = actions.onReconcile,
                            )
                        }

                        is PurchasesReportsUiState.Content -> {
                            PurchasesReportsContent(state = state, actions = actions)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Emits two cards directly into the caller's Column, so they take its lg spacing between them.
 */
@Composable
private fun PurchasesReportsContent(
    state: PurchasesReportsUiState.Content,
    actions: PurchasesReportsActions,
) {
    val dimensions = LocalSyncPointDimensions.current
    SyncPointCard(Modifier.fillMaxWidth(), accent = SyncPointAccent.Violet) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md)) {
            SectionHeader(stringResource(R.string.purchases_reports_balance_title))
            // The count is passed twice: once to choose the plural form and once as the format
            // argument, so 1 picks the singular text and shows "1".
            Text(
                text = pluralStringResource(
                    R.plurals.purchases_reports_available_scans,
                    state.availableDeepScans,
                    state.availableDeepScans,
                ),
                style = SyncPointTextStyles.sectionTitle,
                color = SyncPointColors.textPrimary,
            )
            // The reserved line is hidden when the count is zero or negative.
            if (state.reservedDeepScans > 0) {
                Text(
                    text = pluralStringResource(
                        R.plurals.purchases_reports_reserved_scans,
                        state.reservedDeepScans,
                        state.reservedDeepScans,
                    ),
                    style = SyncPointTextStyles.supportingBody,
                    color = SyncPointColors.textSecondary,
                )
            }
            // The pending and finalizing flags are checked independently, so both notices can
            // appear together.
            if (state.isPurchasePending) {
                PurchaseStateText(stringResource(R.string.deep_scan_purchase_pending))
            }
            if (state.isFinalizingPurchase) {
                PurchaseStateText(stringResource(R.string.deep_scan_purchase_finalizing))
            }
            Text(
                text = when (state.catalogAvailability) {
                    // AVAILABLE requires formattedPrice to be set; checkNotNull throws
                    // IllegalStateException during composition if it is null.
                    ReportCatalogAvailability.AVAILABLE -> stringResource(
                        R.string.purchases_reports_catalog_available,
                        checkNotNull(state.formattedPrice),
                    )

                    // The two unavailable cases need no price, so formattedPrice is not read for
                    // them.
                    ReportCatalogAvailability.PRODUCT_UNAVAILABLE ->
                        stringResource(R.string.purchases_reports_product_unavailable)

                    ReportCatalogAvailability.BILLING_UNAVAILABLE ->
                        stringResource(R.string.purchases_reports_billing_unavailable)
                },
                style = SyncPointTextStyles.supportingBody,
                color = SyncPointColors.textSecondary,
            )
        }
    }

    SyncPointCard(Modifier.fillMaxWidth(), accent = SyncPointAccent.Blue) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md)) {
            SectionHeader(stringResource(R.string.purchases_reports_reconcile_title))
            Text(
                text = stringResource(R.string.purchases_reports_reconcile_body),
                style = SyncPointTextStyles.body,
                color = SyncPointColors.textSecondary,
            )
            // IDLE maps to null, so no status line is composed until a reconciliation has started.
            reconciliationText(state.reconciliationStatus)?.let { text ->
                Text(
                    text = text,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    style = SyncPointTextStyles.supportingBody,
                    color = if (state.reconciliationStatus == PurchaseReconciliationStatus.FAILED) {
                        SyncPointColors.error
                    } else {
                        SyncPointColors.textSecondary
                    },
                )
            }
            // Both buttons take weight 1f, so they split the row width equally. With multiline
            // labels one button may wrap taller, and Top alignment keeps their top edges level.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Triggers the same onReconcile callback as the error panel's action.
                SecondaryButton(
                    label = stringResource(R.string.purchases_reports_check),
                    onClick = actions.onReconcile,
                    modifier = Modifier.weight(1f),
                    multiline = true,
                )
                // Opens analysis history through onHistory, reusing the history screen's title as
                // its label.
                SecondaryButton(
                    label = stringResource(R.string.analysis_history_title),
                    onClick = actions.onHistory,
                    modifier = Modifier.weight(1f),
                    multiline = true,
                )
            }
        }
    }
}

// Announced politely to accessibility services whenever the text changes.
@Composable
private fun PurchaseStateText(text: String) {
    // The amber colour sets these progress notices apart from the secondary-coloured balance and
    // catalog lines.
    Text(
        text = text,
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        style = SyncPointTextStyles.label,
        color = SyncPointColors.functionalAmber,
    )
}

// Returns null when there is no reconciliation status to show.
@Composable
private fun reconciliationText(status: PurchaseReconciliationStatus): String? = when (status) {
    // Must be composable because it resolves strings with stringResource; it is called directly
    // inside the content composition.
    PurchaseReconciliationStatus.IDLE -> null
    // RECONCILING, REQUESTED and FAILED each resolve to their own message, and the caller
    // announces each change through a polite live region.
    PurchaseReconciliationStatus.RECONCILING -> stringResource(R.string.purchases_reports_reconciling)
    PurchaseReconciliationStatus.REQUESTED -> stringResource(R.string.purchases_reports_reconcile_requested)
    PurchaseReconciliationStatus.FAILED -> stringResource(R.string.purchases_reports_reconcile_failed)
}
