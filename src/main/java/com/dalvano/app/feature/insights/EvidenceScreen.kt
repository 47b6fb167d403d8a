/*
 * Shows the evidence behind one insight: a header with a fixed title, and below it one of four
 * views chosen from EvidenceUiState (loading, missing, error with retry, or a content list). All
 * four views share a horizontal padding derived from the width available under the header, and
 * each is capped at homeTimelineMaxWidth and centred at the top. The content view lists a count
 * label, then either an empty-state item or one EvidenceEntryItem per entry. State is owned by the
 * caller; these composables only read it and report back, retry and entry selection through the
 * supplied callbacks.
 */
package com.dalvano.app.feature.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.Dp

import com.dalvano.app.R
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointAccent
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles
import com.dalvano.app.core.designsystem.theme.screenPaddingFor
import com.dalvano.app.core.designsystem.theme.windowWidthClass
import com.dalvano.app.core.ui.ChildScreenHeader
import com.dalvano.app.core.ui.EmptyState
import com.dalvano.app.core.ui.ErrorState
import com.dalvano.app.core.ui.LoadingState
import androidx.compose.foundation.lazy.LazyItemScope

@Composable
fun EvidenceScreen(
    state: EvidenceUiState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onEntrySelected: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val dimensions = LocalSyncPointDimensions.current
    // The safe cast yields null for every state except Content, so the header shows a subtitle
    // only once an insight has loaded.
    val sourceTitle = (state as? EvidenceUiState.Content)?.insight?.title
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ChildScreenHeader(
            title = stringResource(R.string.patterns_evidence_title),
            onBack = onBack,
            subtitle = sourceTitle,
        )
        // weight(1f) gives this box all the height left below the header, and BoxWithConstraints
        // exposes the maxWidth that the padding is derived from.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            // The padding follows the width actually available here rather than the full screen
            // width, and it is recomputed whenever that width changes.
            val screenPadding = screenPaddingFor(dimensions, windowWidthClass(dimensions, maxWidth))
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopCenter,
            ) {
                // The three status views take the padding through a padding modifier, which
                // narrows the component itself. Content instead receives it as screenPadding so it
                // can become the list's contentPadding, which keeps the scrollable area full width
                // while insetting the items.
                when (state) {
                    EvidenceUiState.Loading ->
                        LoadingState(
                            message = stringResource(R.string.patterns_evidence_loading),
                            modifier = Modifier
                                .padding(horizontal = screenPadding)
                                .widthIn(max = dimensions.homeTimelineMaxWidth),
                            accent = SyncPointAccent.Blue,
                        )
                    EvidenceUiState.Missing ->
                        EmptyState(
                            icon = ImageVector.vectorResource(R.drawable.ic_info),
                            title = stringResource(R.string.patterns_evidence_missing_title),
                            body = stringResource(R.string.patterns_evidence_missing_body),
                            modifier = Modifier
                                .padding(horizontal = screenPadding)
                                .widthIn(max = dimensions.homeTimelineMaxWidth),
                            accent = SyncPointAccent.Amber,
                        )
                    EvidenceUiState.Error ->
                        ErrorState(
                            icon = ImageVector.vectorResource(R.drawable.ic_warning),
                            title = stringResource(R.string.patterns_error_title),
                            body = stringResource(R.string.patterns_error_body),
                            actionLabel = stringResource(R.string.retry),
                            onAction = onRetry,
                            modifier = Modifier
                                .padding(horizontal = screenPadding)
                                .widthIn(max = dimensions.homeTimelineMaxWidth),
                        )
                    is EvidenceUiState.Content ->
                        EvidenceContent(
                            state = state,
                            onEntrySelected = onEntrySelected,
                            screenPadding = screenPadding,
                            modifier = Modifier.widthIn(max = dimensions.homeTimelineMaxWidth),
                        )
                }
            }
        }
    }
}

/**
 * Builds the scrolling list for a loaded insight and passes the same insight, locale and
 * dimensions to every entry row.
 */
@Composable
private fun EvidenceContent(
    state: EvidenceUiState.Content,
    onEntrySelected: (String) -> Unit,
    screenPadding: Dp,
    modifier: Modifier = Modifier,
) {
    val dimensions = LocalSyncPointDimensions.current
    // Only the first locale in the current configuration is passed to the rows.
    val context = LocalContext.current
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(
            start = screenPadding,
            top = dimensions.spacing.lg,
            end = screenPadding,
            bottom = dimensions.spacing.xxxl,
        ),
        verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
    ) {
        // The fixed key keeps the count label's identity stable as entries are added or removed.
        // The count is given twice: first to pick the plural form, then as the format argument, so
        // 1 entry selects the singular form filled with 1.
        item(key = "evidence-count") {
            Text(
                text = pluralStringResource(
                    id = R.plurals.patterns_evidence_count,
                    count = state.entries.size,
                    state.entries.size,
                ),
                color = SyncPointColors.functionalBlue,
                style = SyncPointTextStyles.label,
            )
        }

        // With zero entries the count label still renders, showing 0, above the empty state.
        if (state.entries.isEmpty()) {
            item(key = "evidence-empty") {
                evidenceEmptyItem()
            }
        } else {
            // Entry ids serve as LazyColumn keys, so they must be unique within the list, because
            // Compose rejects duplicate keys at runtime.
            items(
                items = state.entries,
                key = { entry -> entry.id },
            ) { entry ->
                EvidenceEntryItem(
                    entry = entry,
                    insight = state.insight,
                    locale = context.resources.configuration.locales[0],
                    dimensions = dimensions,
                    onEntrySelected = onEntrySelected,
                )
            }
        }
    }
}

/**
 * The empty-state content is a value with a LazyItemScope receiver, so it can be invoked directly
 * inside item { }. It passes no modifier, so its only inset comes from the list's contentPadding.
 */
internal val evidenceEmptyItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState(ImageVector.vectorResource(id = R.drawable.ic_list), stringResource(R.string.patterns_evidence_empty_title), stringResource(R.string.patterns_evidence_empty_body), accent = SyncPointAccent.Blue)
    }
