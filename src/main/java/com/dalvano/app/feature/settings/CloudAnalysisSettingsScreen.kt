/*
 * Draws the cloud analysis settings page as a fixed header above a scrolling column of three
 * cards: model status with the consent toggle, privacy details, and safeguards. The screen holds
 * no state of its own. The caller passes in cloudAllowed, serviceState and consentState and gets
 * back the requested new consent value through onCloudToggle. The button label and status line
 * only change once the caller supplies an updated cloudAllowed.
 */
package com.dalvano.app.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.dalvano.app.R
import com.dalvano.app.core.analysis.semantic.SemanticServiceState
import com.dalvano.app.core.designsystem.component.SyncPointCard
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointAccent
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles
import com.dalvano.app.core.ui.ChildScreenHeader
import com.dalvano.app.core.ui.SectionHeader

/**
 * Only onBack is required. With every other default, the screen shows cloud analysis as off, and
 * the toggle and privacy link do nothing.
 */
@Composable
fun CloudAnalysisSettingsScreen(
    serviceState: SemanticServiceState = SemanticServiceState.Unavailable,
    cloudAllowed: Boolean = false,
    consentState: CloudConsentUiState = CloudConsentUiState(),
    onCloudToggle: (Boolean) -> Unit = {},
    onPrivacyPolicy: () -> Unit = {},
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Spacing comes from the theme's composition local, with lg used between cards and around the
    // page and sm used inside each card.
    val dimensions = LocalSyncPointDimensions.current
    Column(modifier = modifier.fillMaxSize()) {
        ChildScreenHeader(
            title = stringResource(R.string.cloud_analysis_title),
            onBack = onBack,
        )
        // Only this inner column scrolls, so the header stays in place. Because padding follows
        // verticalScroll, the padding sits inside the scrolled content and moves with it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(dimensions.spacing.lg),
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
        ) {
            SyncPointCard(
                modifier = Modifier.fillMaxWidth(),
                accent = SyncPointAccent.Teal,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
                    SectionHeader(title = stringResource(R.string.cloud_analysis_model_section))
                    Text(
                        text = stringResource(R.string.cloud_analysis_model),
                        color = SyncPointColors.textPrimary,
                        style = SyncPointTextStyles.cardTitle,
                    )
                    // cloudAllowed takes precedence over serviceState. If cloudAllowed is false,
                    // the label is off even when the service is Ready. If it is true, Ready shows
                    // configured and Unavailable shows unavailable. The when is used as an
                    // expression, so it must cover every SemanticServiceState case, and a new
                    // state needs its own branch here.
                    val statusRes = if (!cloudAllowed) {
                        R.string.cloud_analysis_off
                    } else {
                        when (serviceState) {
                            is SemanticServiceState.Ready -> R.string.cloud_analysis_configured
                            SemanticServiceState.Unavailable -> R.string.cloud_analysis_unavailable
                        }
                    }
                    Text(
                        text = stringResource(statusRes),
                        color = SyncPointColors.functionalBlue,
                        style = SyncPointTextStyles.label,
                    )
                    Text(
                        text = stringResource(R.string.cloud_analysis_automatic),
                        color = SyncPointColors.textSecondary,
                        style = SyncPointTextStyles.body,
                    )
                    // Keying remember on both values rebuilds the lambda whenever the callback or
                    // the consent flag changes. Without the key, the lambda would keep an old
                    // cloudAllowed and could keep requesting the same value. For example, with
                    // cloudAllowed true, a click calls onCloudToggle(false).
                    val toggle = remember(onCloudToggle, cloudAllowed) {
                        { onCloudToggle(!cloudAllowed) }
                    }
                    // The button is disabled while a save is in progress, so another change cannot
                    // be requested before the current one finishes. Its label states the action a
                    // click would take, not the current setting.
                    TextButton(onClick = toggle, enabled = !consentState.isSaving) {
                        Text(stringResource(
                            if (cloudAllowed) R.string.cloud_consent_turn_off
                            else R.string.cloud_consent_allow,
                        ))
                    }
                    // The failure message shows only while consentState.saveFailed is true. It
                    // uses default text styling rather than the theme styles used elsewhere on the
                    // page.
                    if (consentState.saveFailed) {
                        Text(stringResource(R.string.cloud_consent_save_failed))
                    }
                }
            }

            SyncPointCard(
                modifier = Modifier.fillMaxWidth(),
                accent = SyncPointAccent.Violet,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
                    SectionHeader(title = stringResource(R.string.cloud_analysis_privacy_section))
                    Text(
                        text = stringResource(R.string.cloud_analysis_sent),
                        color = SyncPointColors.textSecondary,
                        style = SyncPointTextStyles.body,
                    )
                    Text(
                        text = stringResource(R.string.cloud_analysis_processor),
                        color = SyncPointColors.textSecondary,
                        style = SyncPointTextStyles.body,
                    )
                    Text(
                        text = stringResource(R.string.cloud_analysis_excluded),
                        color = SyncPointColors.textMuted,
                        style = SyncPointTextStyles.caption,
                    )
                    // Opening the privacy policy is left entirely to the caller's callback. This
                    // button stays enabled even while consent is saving.
                    TextButton(onClick = onPrivacyPolicy) {
                        Text(stringResource(R.string.cloud_consent_privacy_policy))
                    }
                }
            }

            // The safeguards card shows only fixed text and does not depend on any parameter.
            SyncPointCard(
                modifier = Modifier.fillMaxWidth(),
                accent = SyncPointAccent.Blue,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
                    SectionHeader(title = stringResource(R.string.cloud_analysis_safeguards_section))
                    Text(
                        text = stringResource(R.string.cloud_analysis_fallback),
                        color = SyncPointColors.textSecondary,
                        style = SyncPointTextStyles.body,
                    )
                    Text(
                        text = stringResource(R.string.cloud_analysis_noncausal),
                        color = SyncPointColors.textMuted,
                        style = SyncPointTextStyles.caption,
                    )
                }
            }
        }
    }
}
