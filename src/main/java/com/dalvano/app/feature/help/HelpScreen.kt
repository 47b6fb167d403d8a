/*
 * Renders the help screen as a full-size column: a header with a back action, then a box filling
 * the remaining height. That box measures its own width, turns it into a width class and side
 * padding, and shows a width-capped empty state centered at the top.
 */
package com.dalvano.app.feature.help

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource

import com.dalvano.app.R
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointAccent
import com.dalvano.app.core.designsystem.theme.screenPaddingFor
import com.dalvano.app.core.designsystem.theme.windowWidthClass
import com.dalvano.app.core.ui.ChildScreenHeader
import com.dalvano.app.core.ui.EmptyState

/**
 * Help screen: a child screen header above an overview empty state whose horizontal
 * padding follows the available width.
 */
@Composable
fun HelpScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val dimensions = LocalSyncPointDimensions.current
    Column(
        modifier = modifier.fillMaxSize(),
    ) {
        ChildScreenHeader(title = stringResource(R.string.help_title), onBack = onBack)
        // weight(1f) gives this box all height left below the header, so fillMaxSize inside it
        // fills only that space.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // maxWidth is this box's width, the column's width, not necessarily the whole
            // window's.
            val screenPadding = screenPaddingFor(dimensions, windowWidthClass(dimensions, maxWidth))
            // padding takes the width-based value for left and right, and the compact padding for
            // top and bottom.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(screenPadding, dimensions.compactScreenPadding),
                contentAlignment = Alignment.TopCenter,
            ) {
                // widthIn caps the content at editorMaxWidth, so on wide layouts TopCenter keeps
                // it centered with empty space on both sides.
                EmptyState(
                    icon = ImageVector.vectorResource(R.drawable.ic_help),
                    title = stringResource(R.string.help_overview_title),
                    body = stringResource(R.string.help_overview_body),
                    modifier = Modifier.widthIn(max = dimensions.editorMaxWidth),
                    accent = SyncPointAccent.Amber,
                )
            }
        }
    }
}
