/*
 * Formats durations, timestamps and dates for display, and finds the Activity behind a Context.
 * `compactDurationValue` picks a unit and rounds the amount. `compactDurationLabel` then formats
 * that amount in the configuration's locale and puts it into a unit string resource. The timestamp
 * and date helpers pass epoch milliseconds to `DateUtils` with different flags.
 */
package com.dalvano.app.core.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.text.format.DateUtils
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import com.dalvano.app.R
import com.dalvano.app.core.model.SynchronicityEntry
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** The largest unit the duration reaches, hours down to milliseconds; one decimal except for ms. */
fun compactDurationValue(duration: Duration): CompactDurationValue {
    // `toMillis` drops any sub-millisecond part. A negative duration falls through to
    // milliseconds.
    val millis = duration.toMillis()
    // Thresholds are checked largest first. For example, 90 minutes is 5,400,000 ms, which reaches
    // Hours, and 5,400,000 / 3,600,000 gives 1.5. Rounding can land on the next unit's size:
    // 59,999 ms becomes 60.0 in seconds.
    val (unit, unitMillis) = when {
        millis >= 3_600_000 -> CompactDurationUnit.Hours to 3_600_000L
        millis >= 60_000 -> CompactDurationUnit.Minutes to 60_000L
        millis >= 1_000 -> CompactDurationUnit.Seconds to 1_000L
        else -> CompactDurationUnit.Milliseconds to 1L
    }
    // Milliseconds are already whole numbers, so they get no decimal place.
    val digits = if (unit == CompactDurationUnit.Milliseconds) 0 else 1
    return CompactDurationValue(
        BigDecimal.valueOf(millis).divide(BigDecimal.valueOf(unitMillis), digits, RoundingMode.HALF_UP),
        unit,
        digits,
    )
}

/** For example 90 minutes gives "1.5 h" and 2.5 seconds "2.5 s", numbers in the current locale. */
@Composable
fun compactDurationLabel(duration: Duration): String {
    // Reading the locale from `LocalConfiguration` makes the label recompose when the locale
    // changes.
    val value = compactDurationValue(duration)
    // Only the maximum number of fraction digits is set, so a whole amount such as 2.0 minutes
    // prints as "2".
    val number = NumberFormat.getNumberInstance(LocalConfiguration.current.locales[0]).apply {
        maximumFractionDigits = value.maximumFractionDigits
    }.format(value.amount)
    return stringResource(
        when (value.unit) {
            CompactDurationUnit.Hours -> R.string.duration_compact_hours
            CompactDurationUnit.Minutes -> R.string.duration_compact_minutes
            CompactDurationUnit.Seconds -> R.string.duration_compact_seconds
            CompactDurationUnit.Milliseconds -> R.string.duration_compact_milliseconds
        },
        number,
    )
}

/** Date and time of the entry's event in the device's zone, locale and 12/24-hour setting. */
fun formatEntryTimestamp(context: Context, entry: SynchronicityEntry): String =
    formatAnalysisTimestamp(context, entry.eventAt)

/**
 * `DateUtils` uses the device's default zone and its 12/24-hour setting, not the entry's
 * `eventZoneId`.
 */
fun formatAnalysisTimestamp(context: Context, analyzedAt: Instant): String = DateUtils.formatDateTime(
    context,
    analyzedAt.toEpochMilli(),
    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_MONTH,
)

/** Timeline section heading: weekday and date. */
fun formatEntryDate(context: Context, date: LocalDate): String = DateUtils.formatDateTime(
    context,
    date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
    DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH,
)

/**
 * Unwraps `ContextWrapper` layers until it reaches an Activity. It returns null when it reaches a
 * context that is neither an Activity nor a wrapper.
 */
tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
