/*
 * Shows a consent prompt and a separate privacy policy dialog, both as Material 3 alert dialogs
 * with scrollable text. The consent dialog keeps no state of its own. It reads isSaving and
 * saveFailed from CloudConsentUiState, reports each choice through onChoice and asks for the
 * policy through onPrivacyPolicy.
 */
package com.dalvano.app.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.dalvano.app.R

/**
 * onChoice gets true for allow and false for decline, and a dismissal also counts as false.
 */
@Composable
fun CloudConsentDialog(
    uiState: CloudConsentUiState,
    onChoice: (Boolean) -> Unit,
    onPrivacyPolicy: () -> Unit,
) {
    // Tapping outside or pressing back is ignored while isSaving is true, so a save in progress
    // cannot be answered by a second, declining choice.
    AlertDialog(
        onDismissRequest = { if (!uiState.isSaving) onChoice(false) },
        confirmButton = {
            // Stack the two choices vertically, allow first.
            Column(
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Both choice buttons are disabled under the same isSaving check as the dismiss
                // handler.
                TextButton(
                    onClick = { onChoice(true) },
                    enabled = !uiState.isSaving,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.cloud_consent_allow)) }
                TextButton(
                    onClick = { onChoice(false) },
                    enabled = !uiState.isSaving,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.cloud_consent_decline)) }
            }
        },
        title = { Text(stringResource(R.string.cloud_consent_title)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(stringResource(R.string.cloud_consent_disclosure))
                Text(stringResource(R.string.cloud_consent_choice))
                // Only calls onPrivacyPolicy, so this dialog stays open and no choice is recorded.
                TextButton(onClick = onPrivacyPolicy) {
                    Text(stringResource(R.string.cloud_consent_privacy_policy))
                }
                // The buttons are enabled again once isSaving is false, so after a failed save the
                // user can choose again while this message shows.
                if (uiState.saveFailed) {
                    Text(
                        text = stringResource(R.string.cloud_consent_save_failed),
                    )
                }
            }
        },
    )
}

/**
 * Shows fixed text only, and both the done button and a dismissal call onDismiss.
 */
@Composable
fun PrivacyPolicyDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.cloud_consent_done))
            }
        },
        title = { Text(stringResource(R.string.cloud_consent_privacy_title)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The four paragraphs appear in this order and scroll together when they exceed
                // the dialog height.
                Text(stringResource(R.string.cloud_consent_privacy_p1))
                Text(stringResource(R.string.cloud_consent_privacy_p2))
                Text(stringResource(R.string.cloud_consent_privacy_p3))
                Text(stringResource(R.string.cloud_consent_privacy_p4))
            }
        },
    )
}
