/*
 * Renders one confirmation alert for either deep scan dialog state, picking its title, confirm
 * label and body from the variant. A Purchase puts its preformatted price into the body, while a
 * Start switches to retry wording when it carries a report id. Both buttons only forward to the
 * caller's callbacks, and any dismiss request also calls onDismiss.
 */
package com.dalvano.app.feature.analysis

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.dalvano.app.R
import com.dalvano.app.core.designsystem.theme.SyncPointColors

@Composable
internal fun DeepScanConfirmationDialog(
    dialog: DeepScanDialog,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Null unless the dialog is a Purchase; retry is then always false, because the Start cast
    // yields null.
    val purchase = dialog as? DeepScanDialog.Purchase
    // A start request that already carries a report id is a retry of an earlier scan.
    val retry = (dialog as? DeepScanDialog.Start)?.reportId != null
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(
                    stringResource(
                        when {
                            // Purchase is checked before retry, so Start("r1") reaches the retry
                            // label and Start(null) falls to the start label.
                            purchase != null -> R.string.deep_scan_purchase_dialog_confirm
                            retry -> R.string.deep_scan_retry_dialog_confirm
                            else -> R.string.deep_scan_start_dialog_confirm
                        },
                    ),
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // The cancel label is the same for all three variants.
                Text(stringResource(R.string.deep_scan_dialog_cancel))
            }
        },
        title = {
            Text(
                stringResource(
                    when {
                        purchase != null -> R.string.deep_scan_purchase_dialog_title
                        retry -> R.string.deep_scan_retry_dialog_title
                        else -> R.string.deep_scan_start_dialog_title
                    },
                ),
            )
        },
        text = {
            Text(
                purchase?.let {
                    // Only a purchase changes the body, so Start("r1") shows a retry title over
                    // the plain start body.
                    stringResource(R.string.deep_scan_purchase_dialog_body, it.formattedPrice)
                } ?: stringResource(R.string.deep_scan_start_dialog_body),
            )
        },
        containerColor = SyncPointColors.surfaceRaised,
        titleContentColor = SyncPointColors.textPrimary,
        textContentColor = SyncPointColors.textSecondary,
    )
}
