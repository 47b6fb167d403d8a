/*
 * Renders a section header made of a title, optional supporting text and an optional action slot.
 * SectionHeader checks its available width and the font scale, then puts the action beside the
 * text in a Row or below it in a Column. Both layouts pass the text block to SectionHeaderText,
 * and spacing comes from LocalSyncPointDimensions.
 */
package com.dalvano.app.core.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles

@Composable
fun SectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    supportingText: String? = null,
    action: (@Composable () -> Unit)? = null,
) {
    val dimensions = LocalSyncPointDimensions.current
    val density = LocalDensity.current

    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // Put the action below the text when space is tight or the font is scaled up.
        val shouldStackAction =
            action != null && (maxWidth < dimensions.headerActionStackBreakpoint || density.fontScale >= 1.3f)
        // Repeating action != null lets Kotlin smart-cast action for the direct action() call. At
        // font scale 1.3 or more the action stacks even when the width is wide; at 1.2 only the
        // width breakpoint decides.
        if (action != null && shouldStackAction) {
            Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md)) {
                SectionHeaderText(title = title, supportingText = supportingText)
                action()
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text the width left over after the action, so long titles
                // wrap instead of pushing the action out of the row.
                SectionHeaderText(title = title, supportingText = supportingText, modifier = Modifier.weight(1f))
                // With a null action the Row holds only the text.
                action?.invoke()
            }
        }
    }
}

@Composable
private fun SectionHeaderText(
    title: String,
    supportingText: String?,
    modifier: Modifier = Modifier,
) {
    val dimensions = LocalSyncPointDimensions.current
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xs),
    ) {
        Text(
            text = title,
            style = SyncPointTextStyles.sectionTitle,
            color = SyncPointColors.textPrimary,
            modifier = Modifier.semantics { heading() },
        )
        // A null supportingText emits nothing, so the xs spacing leaves no gap under the title.
        supportingText?.let {
            Text(
                text = it,
                style = SyncPointTextStyles.supportingBody,
                color = SyncPointColors.textSecondary,
            )
        }
    }
}
