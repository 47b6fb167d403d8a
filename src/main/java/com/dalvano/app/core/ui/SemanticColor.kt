/*
 * Maps synchronicity types, sources and significance ratings to design-system colours. The
 * `semanticAccentFor` extensions and `significanceAccent` return `SyncPointAccent` values for
 * themed components such as cards, while the `chartColorFor` overloads return raw `Color`s for
 * chart series. Each `when` lists every constant and has no else branch, so a new type or source
 * stops compilation until it is given a mapping. The accents are shared between categories, but
 * each chart colour name is used only once per function.
 */
package com.dalvano.app.core.ui

import androidx.compose.ui.graphics.Color
import com.dalvano.app.core.designsystem.theme.SyncPointAccent
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.model.RATED_SIGNIFICANCE_RANGE
import com.dalvano.app.core.model.SynchronicitySource
import com.dalvano.app.core.model.SynchronicityType

/**
 * Word, Thought and Other all map to Violet, and Place and Event both map to Rose, so an accent
 * alone cannot tell these types apart.
 */
fun SynchronicityType.semanticAccentFor(): SyncPointAccent =
    when (this) {
        SynchronicityType.Word -> SyncPointAccent.Violet
        SynchronicityType.Number -> SyncPointAccent.Blue
        SynchronicityType.Person -> SyncPointAccent.Teal
        SynchronicityType.Media -> SyncPointAccent.Amber
        SynchronicityType.Place -> SyncPointAccent.Rose
        SynchronicityType.Thought -> SyncPointAccent.Violet
        SynchronicityType.Event -> SyncPointAccent.Rose
        SynchronicityType.Other -> SyncPointAccent.Violet
    }

/**
 * Tv, Book and Music share Amber, Radio and Internet share Blue, and Thought and Other share
 * Violet.
 */
fun SynchronicitySource.semanticAccentFor(): SyncPointAccent =
    when (this) {
        SynchronicitySource.Tv -> SyncPointAccent.Amber
        SynchronicitySource.Radio -> SyncPointAccent.Blue
        SynchronicitySource.Book -> SyncPointAccent.Amber
        SynchronicitySource.Conversation -> SyncPointAccent.Teal
        SynchronicitySource.Internet -> SyncPointAccent.Blue
        SynchronicitySource.Music -> SyncPointAccent.Amber
        SynchronicitySource.PhysicalWorld -> SyncPointAccent.Rose
        SynchronicitySource.Thought -> SyncPointAccent.Violet
        SynchronicitySource.Other -> SyncPointAccent.Violet
    }

/**
 * The range check comes first, so any rating outside `RATED_SIGNIFICANCE_RANGE` throws
 * `IllegalArgumentException`, and the later branches only see in-range values. For ratings inside
 * the range, 2 gives Blue, 3 gives Violet and 4 gives Rose.
 */
fun significanceAccent(rating: Int): SyncPointAccent =
    when {
        rating !in RATED_SIGNIFICANCE_RANGE -> throw IllegalArgumentException("Significance must be between 1 and 5")
        rating <= 2 -> SyncPointAccent.Blue
        rating == 3 -> SyncPointAccent.Violet
        else -> SyncPointAccent.Rose
    }

/**
 * Unlike the accents, every type gets its own colour name here. For example, Event uses
 * `functionalRose` while Place uses `accentRose`, and Thought uses `primaryLight` while Word uses
 * `primary`.
 */
fun chartColorFor(type: SynchronicityType): Color =
    when (type) {
        SynchronicityType.Word -> SyncPointColors.primary
        SynchronicityType.Number -> SyncPointColors.accentBlue
        SynchronicityType.Person -> SyncPointColors.accentTeal
        SynchronicityType.Media -> SyncPointColors.accentAmber
        SynchronicityType.Place -> SyncPointColors.accentRose
        SynchronicityType.Thought -> SyncPointColors.primaryLight
        SynchronicityType.Event -> SyncPointColors.functionalRose
        SynchronicityType.Other -> SyncPointColors.chartNeutral
    }

/**
 * The sources that share the Amber accent get three different chart colours: `accentAmber`,
 * `functionalAmber` and `chartOrange`. Radio and Internet likewise split into `accentBlue` and
 * `functionalBlue`.
 */
fun chartColorFor(source: SynchronicitySource): Color =
    when (source) {
        SynchronicitySource.Tv -> SyncPointColors.accentAmber
        SynchronicitySource.Radio -> SyncPointColors.accentBlue
        SynchronicitySource.Book -> SyncPointColors.functionalAmber
        SynchronicitySource.Conversation -> SyncPointColors.accentTeal
        SynchronicitySource.Internet -> SyncPointColors.functionalBlue
        SynchronicitySource.Music -> SyncPointColors.chartOrange
        SynchronicitySource.PhysicalWorld -> SyncPointColors.accentRose
        SynchronicitySource.Thought -> SyncPointColors.primary
        SynchronicitySource.Other -> SyncPointColors.chartNeutral
    }
