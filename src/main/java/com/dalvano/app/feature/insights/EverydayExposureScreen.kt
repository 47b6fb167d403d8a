/*
 * Renders the everyday exposure detail screen: a header with a back action above a lazy list whose
 * items depend on the UI state. The Loading and NotEnoughData states each add one item, built from
 * internal composable lambda values. Content adds two cards, a teal summary card and a violet
 * breakdown card, and both read the same EverydayExposureSummary. Spacing comes from
 * LocalSyncPointDimensions, and every visible string is a formatted string resource.
 */
package com.dalvano.app.feature.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.dalvano.app.R
import com.dalvano.app.core.analysis.commonoccurrence.EverydayExposureSummary
import com.dalvano.app.core.designsystem.component.SyncPointCard
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointAccent
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles
import com.dalvano.app.core.ui.ChildScreenHeader
import com.dalvano.app.core.ui.LoadingState

@Composable
fun EverydayExposureScreen(
    state: EverydayExposureUiState,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once here for the list's outer padding and item gaps; the cards read it again inside
    // their own composable scopes.
    val dimensions = LocalSyncPointDimensions.current
    Column(modifier = modifier.fillMaxSize()) {
        ChildScreenHeader(
            title = stringResource(R.string.everyday_exposure_title),
            onBack = onBack,
            subtitle = stringResource(R.string.everyday_exposure_detail_subtitle),
        )

        LazyColumn(
            contentPadding = PaddingValues(dimensions.spacing.lg),
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Each branch only registers list items; the two non-content states contribute exactly
            // one item each.
            when (state) {
                // The lambda value has a LazyItemScope receiver, so it can be invoked directly
                // inside item.
                EverydayExposureUiState.Loading -> item {
                    everydayExposureLoadingItem()
                }

                EverydayExposureUiState.NotEnoughData -> item {
                    everydayExposureNotEnoughItem()
                }

                is EverydayExposureUiState.Content -> exposureContent(state.summary)
            }
        }
    }
}

/**
 * Not composable: it runs in the LazyColumn builder and only registers two items, so composition
 * locals must be read inside each item lambda, as the dimensions lookup below does.
 */
private fun LazyListScope.exposureContent(
    summary: EverydayExposureSummary,
) {
    item {
        SyncPointCard(modifier = Modifier.fillMaxWidth(), accent = SyncPointAccent.Teal) {
            val dimensions = LocalSyncPointDimensions.current
            Column(
                verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
            ) {
                // The percentage is passed as a format argument, so its display format is defined
                // by the string resource.
                Text(
                    text = stringResource(R.string.everyday_exposure_summary, summary.percentage),
                    color = SyncPointColors.textPrimary,
                    style = SyncPointTextStyles.cardTitle,
                )
                Text(
                    text = stringResource(R.string.everyday_exposure_supporting),
                    color = SyncPointColors.textSecondary,
                    style = SyncPointTextStyles.supportingBody,
                )
                // The analyzed count is the first argument and the recent entry count is the
                // second, so the resource placeholders must follow that order.
                Text(
                    text = stringResource(
                        R.string.everyday_exposure_analyzed,
                        summary.analyzedCount,
                        summary.recentEntryCount,
                    ),
                    color = SyncPointColors.textMuted,
                    style = SyncPointTextStyles.caption,
                )
            }
        }
    }

    item {
        ExposureBreakdownCard(summary)
    }
}

/**
 * Shows four summary counts in a fixed order, with medium spacing instead of the small spacing
 * used in the summary card.
 */
@Composable
private fun ExposureBreakdownCard(summary: EverydayExposureSummary) {
    val dimensions = LocalSyncPointDimensions.current
    SyncPointCard(modifier = Modifier.fillMaxWidth(), accent = SyncPointAccent.Violet) {
        Column(
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
        ) {
            Text(
                text = stringResource(R.string.everyday_exposure_breakdown),
                color = SyncPointColors.textPrimary,
                style = SyncPointTextStyles.cardTitle,
            )
            ExposureCount(R.string.everyday_exposure_common_words, summary.commonWordCount)
            ExposureCount(R.string.everyday_exposure_high_opportunity, summary.highOpportunityCount)
            ExposureCount(
                R.string.everyday_exposure_semantic_relationships,
                summary.strongSemanticRelationshipCount,
            )
            ExposureCount(R.string.everyday_exposure_familiar_witnesses, summary.familiarWitnessCount)
        }
    }
}

/**
 * The label resource is resolved first, then passed with the count into one shared template, so
 * that template controls how the label and number are laid out.
 */
@Composable
private fun ExposureCount(labelResource: Int, count: Int) {
    Text(
        text = stringResource(R.string.everyday_exposure_count, stringResource(labelResource), count),
        color = SyncPointColors.textSecondary,
        style = SyncPointTextStyles.body,
    )
}

internal val everydayExposureLoadingItem: @Composable LazyItemScope.() -> Unit = {
        LoadingState(message = stringResource(R.string.everyday_exposure_loading), accent = SyncPointAccent.Teal)
    }

/**
 * The ColumnScope receiver matches SyncPointCard's content slot, so the value is passed straight
 * in below.
 */
internal val everydayExposureNotEnoughCardContent: @Composable ColumnScope.() -> Unit = {
            Text(text = stringResource(R.string.everyday_exposure_not_enough), style = SyncPointTextStyles.body, color = SyncPointColors.textSecondary)
        }

/**
 * Wraps the not-enough-data text in a full-width, blue-accented card so it is a single list item.
 */
internal val everydayExposureNotEnoughItem: @Composable LazyItemScope.() -> Unit = {
        SyncPointCard(modifier = Modifier.fillMaxWidth(), accent = SyncPointAccent.Blue, content = everydayExposureNotEnoughCardContent)
    }
