/*
 * Builds the collapsible details card of the new-entry form. detailSummary works out which detail
 * sections already hold a value. detailSectionForFocus maps a focused form field to the section
 * that contains it. EntryDetailsDisclosure draws a top toggle and, while expanded, one toggle row
 * per section, showing the caller's editor only under the active row. The caller owns the expanded
 * flag and the active section through callbacks; the composable itself only remembers which row
 * should get focus back after its editor closes, and DisclosureControl draws each toggle.
 */
package com.dalvano.app.feature.entry.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.dalvano.app.R
import com.dalvano.app.core.designsystem.component.SyncPointCard
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles
import com.dalvano.app.core.model.EntryValues
import com.dalvano.app.core.model.SynchronicitySource
import com.dalvano.app.core.model.isRatedSignificance
import com.dalvano.app.core.model.isSpecified
import com.dalvano.app.feature.entry.NewEntryFocusField

/**
 * Collects filled sections into a set, so each section counts at most once. For example, blank
 * notes, two tags and metadataWasEdited true yield {Tags, WhereAndWhen}. WhereAndWhen depends only
 * on the flag passed in, never on the entry's own fields.
 */
internal fun EntryValues.detailSummary(
    metadataWasEdited: Boolean
): EntryDetailsSummary {
    return EntryDetailsSummary(
        buildSet {
            if (!notes.isNullOrBlank()) add(EntryDetailSection.Description)
            if (timeGap.category.isSpecified()) add(EntryDetailSection.TimeGap)
            // Witnesses counts as filled when there is any person, a non-blank custom source, or a
            // source other than Other. A source of Other with a null or blank custom source and no
            // people leaves it out.
            if (people.isNotEmpty() || customSource.orEmpty().isNotBlank() || source != SynchronicitySource.Other) {
                add(EntryDetailSection.Witnesses)
            }
            if (tags.isNotEmpty()) add(EntryDetailSection.Tags)
            if (significance.isRatedSignificance()) add(EntryDetailSection.Significance)
            if (metadataWasEdited) add(EntryDetailSection.WhereAndWhen)
        }
    )
}

/**
 * Fields not listed map to null, so callers must handle focus on a field that belongs to no
 * section. EventDate, EventTime and Location share WhereAndWhen, and Source and People share
 * Witnesses.
 */
internal fun NewEntryFocusField.detailSectionForFocus(): EntryDetailSection? = when (this) {
    NewEntryFocusField.Notes -> EntryDetailSection.Description
    NewEntryFocusField.TimeGap -> EntryDetailSection.TimeGap
    NewEntryFocusField.Source,
    NewEntryFocusField.People -> EntryDetailSection.Witnesses
    NewEntryFocusField.Tags -> EntryDetailSection.Tags
    NewEntryFocusField.Significance -> EntryDetailSection.Significance
    NewEntryFocusField.EventDate,
    NewEntryFocusField.EventTime,
    NewEntryFocusField.Location -> EntryDetailSection.WhereAndWhen
    else -> null
}

@Composable
internal fun EntryDetailsDisclosure(
    summary: EntryDetailsSummary,
    rows: List<EntryDetailSummaryRow>,
    expanded: Boolean,
    activeSection: EntryDetailSection?,
    onExpandedChange: (Boolean) -> Unit,
    onActiveSectionChange: (EntryDetailSection?) -> Unit,
    modifier: Modifier = Modifier,
    editor: @Composable (EntryDetailSection) -> Unit
) {
    val dimensions = LocalSyncPointDimensions.current
    val completedSummary = stringResource(
        R.string.new_entry_details_provided,
        summary.completedCount,
        summary.totalCount
    )
    // Name of the row to refocus, or null when nothing is pending; it is set only when a row is
    // closed through its own toggle.
    var restoreFocusSectionName by remember { mutableStateOf<String?>(null) }
    // One FocusRequester per enum entry, created once and kept across recompositions, so the
    // getValue lookup below finds a requester for every section in rows.
    val rowFocusRequesters = remember {
        EntryDetailSection.entries.associateWith { FocusRequester() }
    }

    // Return focus to the row whose editor was just collapsed.
    LaunchedEffect(restoreFocusSectionName, activeSection) {
        // The effect restarts whenever either key changes; it exits at once if no name is pending
        // or the name matches no entry.
        val restoreSection = restoreFocusSectionName?.let { sectionName ->
            EntryDetailSection.entries.firstOrNull { it.name == sectionName }
        } ?: return@LaunchedEffect
        // Focus moves only after the caller has applied the collapse and activeSection is null. If
        // the caller opens another section instead, the pending name stays until a later run sees
        // activeSection null.
        if (activeSection == null) {
            rowFocusRequesters[restoreSection]?.requestFocus()
            restoreFocusSectionName = null
        }
    }

    SyncPointCard(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(0.dp)
    ) {
        val disclosureLabel = stringResource(R.string.new_entry_add_details)
        val disclosureActionLabel = stringResource(
            if (expanded) {
                R.string.new_entry_collapse_details_action
            } else {
                R.string.new_entry_expand_details_action
            }
        )
        DisclosureControl(
            label = disclosureLabel,
            summary = completedSummary,
            expanded = expanded,
            onClickLabel = disclosureActionLabel,
            onClick = {
                if (expanded) {
                    // Closing the whole card also clears the active section, so no editor stays
                    // open while hidden. restoreFocusSectionName is not set here, so no row gets
                    // focus back.
                    onActiveSectionChange(null)
                }
                onExpandedChange(!expanded)
            },
            modifier = Modifier.padding(horizontal = dimensions.spacing.lg)
        )
        if (expanded) {
            HorizontalDivider(color = SyncPointColors.divider)
            // rows decide which sections appear and in what order. A row is open only when its
            // section equals activeSection, so at most one editor shows at a time.
            rows.forEachIndexed { index, row ->
                val rowExpanded = row.section == activeSection
                val rowActionLabel = stringResource(
                    if (rowExpanded) {
                        R.string.new_entry_collapse_detail_action
                    } else {
                        R.string.new_entry_expand_detail_action
                    },
                    row.label
                )
                DisclosureControl(
                    label = row.label,
                    summary = row.summary,
                    expanded = rowExpanded,
                    onClickLabel = rowActionLabel,
                    onClick = {
                        if (rowExpanded) {
                            // The row to refocus is recorded before the caller is asked to clear
                            // the active section; opening a row clears any pending restore so
                            // focus is not pulled back to an earlier row.
                            restoreFocusSectionName = row.section.name
                            onActiveSectionChange(null)
                        } else {
                            restoreFocusSectionName = null
                            onActiveSectionChange(row.section)
                        }
                    },
                    modifier = Modifier
                        .padding(horizontal = dimensions.spacing.lg)
                        .focusRequester(rowFocusRequesters.getValue(row.section))
                )
                if (rowExpanded) {
                    Column(
                        modifier = Modifier.padding(
                            start = dimensions.spacing.md,
                            end = dimensions.spacing.md,
                            bottom = dimensions.spacing.md
                        )
                    ) {
                        // The caller's editor is drawn directly under the open row's toggle, inset
                        // on both sides and below.
                        editor(row.section)
                    }
                }
                // Dividers go only between rows, never after the last one.
                if (index != rows.lastIndex) {
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = dimensions.spacing.lg),
                        color = SyncPointColors.divider
                    )
                }
            }
        }
    }
}

/**
 * The Row's semantics give screen readers one description built from label and summary plus an
 * expanded or collapsed state, while the click label says what a tap will do. The chevron has no
 * description because that state is already announced.
 */
@Composable
private fun DisclosureControl(
    label: String,
    summary: String,
    expanded: Boolean,
    onClickLabel: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val dimensions = LocalSyncPointDimensions.current
    val expansionState = stringResource(
        if (expanded) R.string.new_entry_details_expanded else R.string.new_entry_details_collapsed
    )
    val accessibilitySummary =
        stringResource(R.string.new_entry_detail_accessibility_summary, label, summary)

    Row(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = dimensions.minimumTouchTarget)
            .clickable(
                role = Role.Button,
                onClickLabel = onClickLabel,
                onClick = onClick
            )
            .semantics {
                contentDescription = accessibilitySummary
                stateDescription = expansionState
                role = Role.Button
            }
            .padding(vertical = dimensions.spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xs)
        ) {
            Text(
                text = label,
                style = SyncPointTextStyles.cardTitle,
                color = SyncPointColors.textPrimary
            )
            Text(
                text = summary,
                style = SyncPointTextStyles.caption,
                color = SyncPointColors.textSecondary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        Icon(
            imageVector = ImageVector.vectorResource(R.drawable.ic_chevron_right),
            modifier = Modifier.rotate(if (expanded) 90f else 0f),
            contentDescription = null,
            tint = SyncPointColors.textSecondary
        )
    }
}
