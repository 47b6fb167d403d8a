package com.dalvano.app.feature.insights

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import java.text.NumberFormat
import java.util.Locale

/** The first locale of the current configuration. */
@Composable
internal fun currentLocale(): Locale = LocalConfiguration.current.locales[0]

/** A per-week rate with at most one fraction digit, e.g. 1.5 or 1,5. */
internal fun attentionRate(ratePerWeek: Double, locale: Locale): String =
    NumberFormat.getNumberInstance(locale).apply { maximumFractionDigits = 1 }.format(ratePerWeek)
