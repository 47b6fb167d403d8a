package com.dalvano.app.feature.insights

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import com.dalvano.app.R
import com.dalvano.app.core.designsystem.theme.SyncPointAccent
import com.dalvano.app.core.ui.EmptyState

/**
 * Empty-list row with a list icon and a title and body from string resources. It captures nothing,
 * so one instance is reused.
 */
@kotlin.jvm.JvmField
internal val evidenceEmptyItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState(ImageVector.vectorResource(id = R.drawable.ic_list), stringResource(R.string.patterns_evidence_empty_title), stringResource(R.string.patterns_evidence_empty_body), accent = SyncPointAccent.Blue)
    }
