/*
 * Checks entry formatting under Robolectric. compactDurationValue must choose the largest unit a
 * duration reaches. The timestamp and date formatters must render in the JVM default locale and
 * time zone. The tests change those global defaults, so the originals are captured when the class
 * is built and put back after each test.
 */
package com.dalvano.app.core.ui

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalvano.app.core.model.SynchronicityEntry
import java.math.BigDecimal
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class EntryFormattingTest {
    private val locale = Locale.getDefault()
    private val zone = TimeZone.getDefault()

    @After
    fun restore() {
        Locale.setDefault(locale)
        TimeZone.setDefault(zone)
    }

    @Test
    fun compactDurationTakesTheLargestUnitReached() {
        // Pairs amount with unit so each case is one comparison; for example 90_000 ms reaches a
        // minute, giving 1.5 Minutes.
        fun value(millis: Long) = compactDurationValue(Duration.ofMillis(millis)).let { it.amount to it.unit }
        assertEquals(BigDecimal("450") to CompactDurationUnit.Milliseconds, value(450))
        assertEquals(BigDecimal("2.5") to CompactDurationUnit.Seconds, value(2_500))
        // 59_940 ms is still below a minute, so it stays in seconds as 59.9 rather than rounding
        // up to a minute.
        assertEquals(BigDecimal("59.9") to CompactDurationUnit.Seconds, value(59_940))
        assertEquals(BigDecimal("1.5") to CompactDurationUnit.Minutes, value(90_000))
        assertEquals(BigDecimal("1.5") to CompactDurationUnit.Hours, value(5_400_000))
    }

    @Test
    fun entryTimesShowInTheDeviceZoneAndLocale() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val at = Instant.parse("2023-03-05T23:30:00Z")
        // The entry carries "UTC", yet the expected text moves with the default zone: 23:30 UTC is
        // 8:30 the next morning in Tokyo and 18:30 the same day in New York.
        val entry = SynchronicityEntry("e1", at, "UTC", at, at, triggerEvent = "a", matchingEvent = "b")
        Locale.setDefault(Locale.US)
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        // Some locale data puts a narrow no-break space before AM or PM; replacing it with a plain
        // space keeps the comparison independent of that.
        assertEquals("Mar 6, 2023, 8:30 AM", formatEntryTimestamp(context, entry).replace('\u202f', ' '))
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        assertEquals("Mar 5, 2023, 6:30 PM", formatEntryTimestamp(context, entry).replace('\u202f', ' '))
        assertEquals("Sunday, Mar 5, 2023", formatEntryDate(context, LocalDate.of(2023, 3, 5)))
    }
}
