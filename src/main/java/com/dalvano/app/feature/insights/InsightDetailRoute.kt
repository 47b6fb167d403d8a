/*
 * Shows the detail of one pattern's insight. InsightDetailRoute builds a factory per pattern,
 * collects the InsightDetailViewModel's state with the lifecycle and passes it to
 * InsightDetailScreen with the back, retry and evidence callbacks. The screen keeps a fixed header
 * with a scrolling column below it. What the column shows depends on the state: a loading
 * indicator, an empty state for a missing pattern, an error with retry, or a card with the insight
 * and a button that opens its evidence.
 */
package com.dalvano.app.feature.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalvano.app.R
import com.dalvano.app.core.designsystem.component.PrimaryGradientButton
import com.dalvano.app.core.designsystem.component.SyncPointCard
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointAccent
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles
import com.dalvano.app.core.ui.ChildScreenHeader
import com.dalvano.app.core.ui.EmptyState
import com.dalvano.app.core.ui.ErrorState
import com.dalvano.app.core.ui.LoadingState
import com.dalvano.app.di.AppContainer

@Composable
fun InsightDetailRoute(
    appContainer: AppContainer,
    patternId: String,
    onNavigateBack: () -> Unit,
    onOpenEvidence: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Rebuilt only when appContainer or patternId changes.
    val factory = remember(appContainer, patternId) {
        InsightDetailViewModelFactory(appContainer.patternsAnalysisRepository, patternId)
    }
    val viewModel: InsightDetailViewModel = viewModel(factory = factory)
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    InsightDetailScreen(state, onNavigateBack, viewModel::retry, onOpenEvidence, modifier)
}

/** One insight: title, subject, summary, stage, supporting count and the Evidence button. */
@Composable
fun InsightDetailScreen(
    state: InsightDetailUiState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onOpenEvidence: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Spacing and padding come from the design system's dimensions, provided through the
    // composition.
    val dimensions = LocalSyncPointDimensions.current
    Column(modifier = modifier.fillMaxSize()) {
        ChildScreenHeader(title = stringResource(R.string.patterns_detail_title), onBack = onBack)
        // Only this inner column scrolls, so the header stays in place. The padding comes after
        // verticalScroll, so it sits inside the scrolled content and scrolls with it.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(dimensions.compactScreenPadding),
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
        ) {
            // Exactly one branch renders, so a change of state replaces the content below the
            // header.
            when (state) {
                InsightDetailUiState.Loading -> LoadingState(stringResource(R.string.patterns_loading))
                // Uses the evidence screen's missing texts. This branch shows when the pattern or
                // its insight is no longer in the snapshot.
                InsightDetailUiState.Missing -> EmptyState(
                    icon = ImageVector.vectorResource(R.drawable.ic_info),
                    title = stringResource(R.string.patterns_evidence_missing_title),
                    body = stringResource(R.string.patterns_evidence_missing_body),
                    accent = SyncPointAccent.Amber,
                )
                // The action calls onRetry, which the route wires to the ViewModel's retry.
                InsightDetailUiState.Error -> ErrorState(
                    icon = ImageVector.vectorResource(R.drawable.ic_warning),
                    title = stringResource(R.string.patterns_error_title),
                    body = stringResource(R.string.patterns_error_body),
                    actionLabel = stringResource(R.string.retry),
                    onAction = onRetry,
                )
                is InsightDetailUiState.Content -> {
                    val insight = state.insight
                    SyncPointCard(modifier = Modifier.fillMaxWidth()) {
                        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
                            Text(insight.title, color = SyncPointColors.textPrimary, style = SyncPointTextStyles.sectionTitle)
                            // The subject line is left out when the insight has none.
                            insight.subject?.let {
                                Text(it, color = SyncPointColors.functionalBlue, style = SyncPointTextStyles.label)
                            }
                            Text(insight.summary, color = SyncPointColors.textSecondary, style = SyncPointTextStyles.body)
                            // Shown only when the pattern's metrics carry an attention effect.
                            state.pattern.metrics.attentionEffect?.let { AttentionJournalContext(it) }
                            // The stage's label resource is resolved in the language of the
                            // current configuration.
                            Text(stringResource(insight.stage.labelResource()), color = SyncPointColors.textSecondary, style = SyncPointTextStyles.label)
                            // The size is passed twice: once to choose the plural form and once as
                            // the format argument. So 1 selects the singular text and 3 the
                            // plural, and each shows the number.
                            Text(
                                pluralStringResource(
                                    R.plurals.patterns_supporting_count,
                                    insight.supportingEntryIds.size,
                                    insight.supportingEntryIds.size,
                                ),
                                color = SyncPointColors.textMuted,
                                style = SyncPointTextStyles.caption,
                            )
                        }
                    }
                    // Takes no id, since the caller of the route already knows which pattern it
                    // opened.
                    PrimaryGradientButton(text = stringResource(R.string.patterns_evidence_title), onClick = onOpenEvidence)
                }
            }
        }
    }
}
