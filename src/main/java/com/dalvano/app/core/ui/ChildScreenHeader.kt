/*
 * Draws a header row for child screens: a back button at the start, a centered title with an
 * optional subtitle, and an empty square at the end. Padding, gaps and the square's size come from
 * the current theme dimensions. Colors and text styles come from the shared theme objects.
 */
package com.dalvano.app.core.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.dalvano.app.R
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles

/** Shared insets, touch target, labeled navigation, and title hierarchy. */
@Composable
fun ChildScreenHeader(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null
) {
    // Read once from the composition local, so padding, gaps and the trailing spacer all use the
    // same theme values.
    val dimensions = LocalSyncPointDimensions.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = dimensions.spacing.sm, vertical = dimensions.spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Tapping calls onBack directly. The icon's spoken label comes from a string resource, and
        // the auto-mirrored arrow flips in right-to-left layouts.
        IconButton(onClick = onBack) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.back_description),
                tint = SyncPointColors.primary
            )
        }
        // Weight 1f gives this column all the width left between the button and the spacer, so its
        // content is centered within that middle span.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Marked as a heading so screen readers can announce it and jump to it.
            Text(
                text = title,
                color = SyncPointColors.textPrimary,
                style = SyncPointTextStyles.sectionTitle,
                modifier = Modifier.semantics { heading() }
            )
            // A null subtitle emits nothing, so the title stands alone.
            subtitle?.let { Text(text = it, color = SyncPointColors.textSecondary, style = SyncPointTextStyles.supportingBody) }
        }
        // Keeps the centered title visually aligned with its labeled back action.
        Spacer(Modifier.size(dimensions.minimumTouchTarget))
    }
}
