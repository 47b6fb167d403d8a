/*
 * Renders the analysis lab screen. A header with back navigation sits above a scrollable,
 * width-capped column that shows one of three views depending on the UI state: a loading view, an
 * error view with retry, or a deep scan card. The card lists entry coverage, eligibility against
 * MINIMUM_DEEP_SCAN_ENTRIES, scan balance and price, then a single action whose label and enabled
 * state follow the DeepScanActionState, plus an optional dismissible message. Every user event
 * goes up through the AnalysisLabActions callbacks, and the only state kept here is a remembered
 * scroll position and a remembered semantics modifier. When the content state carries a dialog, a
 * confirmation dialog is drawn after the layout.
 */
package com.dalvano.app.feature.analysislab

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import com.dalvano.app.R
import com.dalvano.app.core.analysis.deepscan.MINIMUM_DEEP_SCAN_ENTRIES
import com.dalvano.app.core.designsystem.component.PrimaryGradientButton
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
import com.dalvano.app.feature.analysis.DeepScanActionState
import com.dalvano.app.feature.analysis.DeepScanConfirmationDialog

/**
 * Stateless entry point: it reads only the given state and forwards events through actions, so the
 * caller owns the state and decides what each callback does, including confirming or dismissing
 * the dialog.
 */
@Composable
fun AnalysisLabScreen(
    state: AnalysisLabUiState,
    actions: AnalysisLabActions,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ChildScreenHeader(
            title = stringResource(R.string.analysis_lab_title),
            onBack = actions.onBack,
            subtitle = stringResource(R.string.analysis_lab_subtitle)
        )
        // weight(1f) gives this box the height left under the header, and BoxWithConstraints
        // exposes maxWidth so the horizontal padding follows the width actually available here
        // rather than the whole window.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            val dimens = LocalSyncPointDimensions.current
            val windowWidthClass = windowWidthClass(dimens, maxWidth)
            val screenPadding = screenPaddingFor(dimens, windowWidthClass)
            // TopCenter keeps the capped column centred on wide windows while content still starts
            // at the top.
            Box(Modifier.fillMaxSize().padding(horizontal = screenPadding), contentAlignment = Alignment.TopCenter) {
                // Modifier order matters here. widthIn caps the width before fillMaxWidth, so the
                // column fills narrow widths but stops at homeTimelineMaxWidth on wide ones.
                // Because the vertical padding comes after verticalScroll, it scrolls along with
                // the content.
                Column(
                    modifier = Modifier
                        .widthIn(max = dimens.homeTimelineMaxWidth)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(vertical = dimens.compactScreenPadding)
                        .testTag("analysis_lab_content")
                ) {
                    // Loading and Error are matched by equality and Content by type, which covers
                    // every state the when is given.
                    when (state) {
                        AnalysisLabUiState.Loading -> LoadingState(stringResource(R.string.analysis_lab_loading), accent = SyncPointAccent.Violet)
                        // The retry button calls actions.onRetry; the screen itself does not
                        // reload anything.
                        AnalysisLabUiState.Error -> ErrorState(ImageVector.vectorResource(R.drawable.ic_warning), stringResource(R.string.analysis_lab_error_title), stringResource(R.string.analysis_lab_error_body), stringResource(R.string.retry), actions.onRetry)
                        is AnalysisLabUiState.Content -> AnalysisLabDeepScanCard(state, actions.onDeepScanAction, actions.onMessageDismiss)
                    }
                }
            }
        }
    }

    (state as? AnalysisLabUiState.Content)?.dialog?.let { dialog ->
        DeepScanConfirmationDialog(dialog, actions.onDialogConfirm, actions.onDialogDismiss)
    }
}

/**
 * Shows the deep scan details in a fixed order: title, purpose, four label and value pairs, the
 * action, then the optional message. All events go to the two callbacks.
 */
@Composable
private fun AnalysisLabDeepScanCard(
    state: AnalysisLabUiState.Content,
    onAction: () -> Unit,
    onMessageDismiss: () -> Unit
) {
    val dimens = LocalSyncPointDimensions.current
    SyncPointCard(modifier = Modifier.fillMaxWidth(), accent = SyncPointAccent.Violet) {
        Column(verticalArrangement = Arrangement.spacedBy(dimens.spacing.md)) {
            // Marking the title as a heading lets screen reader users jump to this card by
            // heading.
            Text(stringResource(R.string.analysis_lab_deep_scan_title), style = SyncPointTextStyles.sectionTitle, color = SyncPointColors.textPrimary, modifier = Modifier.semantics { heading() })
            Text(stringResource(R.string.analysis_lab_deep_scan_purpose), style = SyncPointTextStyles.body, color = SyncPointColors.textSecondary)
            LabDetail(stringResource(R.string.analysis_lab_coverage_label), stringResource(R.string.analysis_lab_coverage, state.entryCount))
            LabDetail(stringResource(R.string.analysis_lab_eligibility_label), eligibilityText(state))
            // The count both selects the plural form and fills the format argument, so a zero or
            // single balance reads correctly.
            LabDetail(stringResource(R.string.analysis_lab_balance_label), pluralStringResource(R.plurals.deep_scan_available_count, state.availableScanCount, state.availableScanCount))
            // A null formattedPrice shows the unavailable text instead of an empty value.
            LabDetail(stringResource(R.string.analysis_lab_price_label), state.formattedPrice ?: stringResource(R.string.analysis_lab_price_unavailable))
            AnalysisLabAction(state.action, onAction)
            // The message row exists only while a message is set. The polite live region announces
            // it when it appears without interrupting current speech.
            state.message?.let { message ->
                Row(Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite }, horizontalArrangement = Arrangement.spacedBy(dimens.spacing.sm), verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets the message wrap within the remaining width, so the dismiss
                    // button keeps its size.
                    Text(stringResource(message.messageId()), modifier = Modifier.weight(1f), style = SyncPointTextStyles.caption, color = SyncPointColors.textSecondary)
                    // Both minimum dimensions are set to the touch target size, so the dismiss
                    // button stays tappable even with short text.
                    TextButton(onMessageDismiss, modifier = Modifier.defaultMinSize(dimens.minimumTouchTarget, dimens.minimumTouchTarget).semantics { role = Role.Button }) { Text(stringResource(R.string.dismiss)) }
                }
            }
        }
    }
}

@Composable private fun LabDetail(label: String, value: String) {
    val dimens = LocalSyncPointDimensions.current
    Column(verticalArrangement = Arrangement.spacedBy(dimens.spacing.xs)) {
        Text(label, style = SyncPointTextStyles.label, color = SyncPointColors.textPrimary)
        Text(value, style = SyncPointTextStyles.supportingBody, color = SyncPointColors.textSecondary)
    }
}

/**
 * The entry shortfall appears only in the else branch, where entryCount is below the minimum, so
 * it is always at least one. For example, with a minimum of 10 and 7 entries, the plural form is
 * chosen for 3 and 3 is inserted into the ineligible text.
 */
@Composable private fun eligibilityText(state: AnalysisLabUiState.Content): String =
    if (state.entryCount >= MINIMUM_DEEP_SCAN_ENTRIES) stringResource(R.string.analysis_lab_eligible)
    else stringResource(
        R.string.analysis_lab_ineligible,
        pluralStringResource(R.plurals.deep_scan_more_entries, MINIMUM_DEEP_SCAN_ENTRIES - state.entryCount, MINIMUM_DEEP_SCAN_ENTRIES - state.entryCount)
    )

/**
 * Shows one button per action state. NeedsEntries, Pending, Finalizing and Unavailable pass
 * onAction but render the button disabled, so those states only show status.
 */
@Composable
private fun AnalysisLabAction(action: DeepScanActionState, onAction: () -> Unit) {
    when (action) {
        is DeepScanActionState.NeedsEntries -> PrimaryGradientButton(stringResource(R.string.deep_scan_needs_entries), onAction, enabled = false)
        is DeepScanActionState.Buy -> {
            // The button announces a fuller description of the purchase than its visible label.
            val purchaseDescription = stringResource(
                R.string.analysis_lab_purchase_action_description,
                action.formattedPrice
            )
            // The visible label carries only the price in the short buy wording, while the
            // description above gives the spoken version.
            val purchaseLabel = stringResource(R.string.deep_scan_buy, action.formattedPrice)
            // The semantics modifier is rebuilt only when the description text changes, such as a
            // new price or locale, not on every recomposition.
            val purchaseModifier = remember(purchaseDescription) {
                Modifier.semantics { contentDescription = purchaseDescription }
            }
            PrimaryGradientButton(purchaseLabel, onAction, purchaseModifier)
        }
        is DeepScanActionState.Available -> PrimaryGradientButton(stringResource(R.string.deep_scan_run), onAction)
        // Pending and Finalizing are matched by equality rather than by type.
        DeepScanActionState.Pending -> PrimaryGradientButton(stringResource(R.string.deep_scan_purchase_pending), onAction, enabled = false)
        DeepScanActionState.Finalizing -> PrimaryGradientButton(stringResource(R.string.deep_scan_purchase_finalizing), onAction, enabled = false)
        is DeepScanActionState.Running -> {
            // Running and Retryable put a status line above their button, so both emit two
            // elements into the card's column.
            Text(stringResource(R.string.deep_scan_running), style = SyncPointTextStyles.supportingBody, color = SyncPointColors.textPrimary)
            PrimaryGradientButton(stringResource(R.string.deep_scan_view_progress), onAction)
        }
        is DeepScanActionState.Retryable -> {
            Text(stringResource(R.string.deep_scan_interrupted), style = SyncPointTextStyles.supportingBody, color = SyncPointColors.textPrimary)
            PrimaryGradientButton(stringResource(R.string.deep_scan_retry), onAction)
        }
        is DeepScanActionState.Complete -> PrimaryGradientButton(stringResource(R.string.deep_scan_view_report), onAction)
        is DeepScanActionState.Unavailable -> PrimaryGradientButton(stringResource(R.string.deep_scan_unavailable), onAction, enabled = false)
    }
}

/**
 * Maps each message constant to its string resource. Since this when is an expression with no else
 * branch, a new AnalysisLabMessage constant will not compile until it is mapped here.
 */
private fun AnalysisLabMessage.messageId(): Int = when (this) {
    AnalysisLabMessage.PURCHASE_CANCELLED -> R.string.deep_scan_purchase_cancelled
    AnalysisLabMessage.PURCHASE_UNAVAILABLE -> R.string.deep_scan_purchase_unavailable
    AnalysisLabMessage.PURCHASE_FAILED -> R.string.deep_scan_purchase_failed
    // An already owned purchase is shown as reconciling, not as a failure.
    AnalysisLabMessage.RECONCILING_ALREADY_OWNED -> R.string.deep_scan_purchase_reconciling
    AnalysisLabMessage.NEEDS_ENTRIES -> R.string.deep_scan_start_needs_entries
    AnalysisLabMessage.NO_ENTITLEMENT -> R.string.deep_scan_start_no_entitlement
    AnalysisLabMessage.START_FAILED -> R.string.deep_scan_start_failed
    AnalysisLabMessage.RETRY_FAILED -> R.string.deep_scan_retry_failed
}
