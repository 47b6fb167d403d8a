package com.dalvano.app.core.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.dalvano.app.R
import com.dalvano.app.core.designsystem.component.SyncPointLogo
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles

/**
 * Product chrome showing the logo and app name, with optional trailing actions.
 */
@Composable
fun BrandHeader(
    modifier: Modifier = Modifier,
    keepActionsInline: Boolean = false,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    val dimensions = LocalSyncPointDimensions.current
    val fontScale = LocalDensity.current.fontScale
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // Card width decides the common case, but text scale decides whether the actions can stay beside the product
        // identity without being clipped. At very large font scales the menu is stacked even on a wide preview/card.
        val stackActions = actions != null && !keepActionsInline &&
            (
                maxWidth < dimensions.headerActionStackBreakpoint ||
                    fontScale >= 1.3f
            )

        // With no actions, stackActions is always false, so the identity alone takes the full
        // width.
        if (actions == null) {
            BrandIdentity(Modifier.fillMaxWidth())
        } else if (stackActions) {
            // Stacking keeps the logo geometry and gap of BrandIdentity but moves the action row
            // below it, so the actions can take the whole width.
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
            ) {
                BrandIdentity(Modifier.fillMaxWidth())
                // The actions sit at the end of their own full-width row, below the identity.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm, Alignment.End),
                    content = actions,
                )
            }
        } else {
            // This branch also runs when keepActionsInline is true, whatever the width or font
            // scale.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
            ) {
                // No fillMaxWidth here: the identity keeps its own width, which leaves the rest of
                // the row to the spacer and the actions.
                BrandIdentity()
                // Because the row is spacedBy(md), the gaps on both sides of this spacer add to
                // its weight, so the identity and the actions are always at least twice md apart.
                // The spacer pushes the actions to the end.
                Spacer(Modifier.weight(1f))
                actions()
            }
        }
    }
}

@Composable
private fun BrandIdentity(modifier: Modifier = Modifier) {
    val dimensions = LocalSyncPointDimensions.current
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
    ) {
        // The logo has no description because the app name next to it is already read out.
        SyncPointLogo(contentDescription = null, size = dimensions.compactLogoSize)
        Text(
            text = stringResource(R.string.app_name),
            style = SyncPointTextStyles.brand,
            color = SyncPointColors.textPrimary,
            // The product name is announced as a heading by assistive technology.
            modifier = Modifier.semantics { heading() },
        )
    }
}
