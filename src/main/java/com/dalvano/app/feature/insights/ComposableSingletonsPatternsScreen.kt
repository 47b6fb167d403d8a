package com.dalvano.app.feature.insights

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalvano.app.R
import com.dalvano.app.core.designsystem.theme.SyncPointAccent
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles
import com.dalvano.app.core.ui.LoadingState
import com.dalvano.app.core.ui.SectionHeader

/**
 * Loading row for the patterns list, in the Violet accent.
 */
@kotlin.jvm.JvmField
internal val patternsLoadingItem: @Composable LazyItemScope.() -> Unit = {
        LoadingState(message = stringResource(R.string.patterns_loading), accent = SyncPointAccent.Violet)
    }

/**
 * Plain text row rather than a card, in secondary body style.
 */
@kotlin.jvm.JvmField
internal val patternsPrivacyItem: @Composable LazyItemScope.() -> Unit = {
        Text(text = stringResource(R.string.patterns_privacy), style = SyncPointTextStyles.body, color = SyncPointColors.textSecondary)
    }

/**
 * Header that only shows a title string. It captures nothing, so the same instance is passed every
 * time.
 */
@kotlin.jvm.JvmField
internal val patternsTopInsightsHeaderItem: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(title = stringResource(R.string.patterns_top_insights))
    }
