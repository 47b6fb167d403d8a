package com.dalvano.app.feature.insights

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.dalvano.app.R
import com.dalvano.app.core.designsystem.component.SyncPointCard
import com.dalvano.app.core.designsystem.theme.SyncPointAccent
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles
import com.dalvano.app.core.ui.LoadingState

/**
 * Loading row for the exposure list. It takes no arguments, so one shared instance serves every
 * use.
 */
@kotlin.jvm.JvmField
internal val everydayExposureLoadingItem: @Composable LazyItemScope.() -> Unit = {
        LoadingState(message = stringResource(R.string.everyday_exposure_loading), accent = SyncPointAccent.Teal)
    }

/**
 * Kept as its own value so the card below always gets this same lambda instead of a new one each
 * time it composes.
 */
@kotlin.jvm.JvmField
internal val everydayExposureNotEnoughCardContent: @Composable ColumnScope.() -> Unit = {
            Text(text = stringResource(R.string.everyday_exposure_not_enough), style = SyncPointTextStyles.body, color = SyncPointColors.textSecondary)
        }

/**
 * Full-width card around the text above.
 */
@kotlin.jvm.JvmField
internal val everydayExposureNotEnoughItem: @Composable LazyItemScope.() -> Unit = {
        SyncPointCard(modifier = Modifier.fillMaxWidth(), accent = SyncPointAccent.Blue, content = everydayExposureNotEnoughCardContent)
    }
