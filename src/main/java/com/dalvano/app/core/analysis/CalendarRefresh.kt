package com.dalvano.app.core.analysis

import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.transformLatest

/**
 * Cold flow of calendar refreshes: one at once, one whenever the clock reaches the next boundary
 * (providers are read again each time), and one on every observed calendar change, which also
 * restarts the wait because a zone change moves the boundary.
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun calendarRefreshFlow(
    clock: Clock,
    zoneProvider: () -> ZoneId,
    localeProvider: () -> Locale,
    nextBoundary: (Instant, ZoneId, Locale) -> Instant,
    observedCalendarChanges: Flow<Unit>,
): Flow<Unit> = observedCalendarChanges.onStart { emit(Unit) }.transformLatest {
    emit(Unit)
    while (true) {
        val now = clock.instant()
        val boundary = nextBoundary(now, zoneProvider(), localeProvider())
        delay(Duration.between(now, boundary).toMillis().coerceAtLeast(1))
        emit(Unit)
    }
}

@JvmName("calendarRefreshFlowFromClock")
fun Clock.calendarRefreshFlow(
    zoneProvider: () -> ZoneId,
    localeProvider: () -> Locale,
    nextBoundary: (Instant, ZoneId, Locale) -> Instant,
    calendarChanges: Flow<Unit>,
): Flow<Unit> = calendarRefreshFlow(this, zoneProvider, localeProvider, nextBoundary, calendarChanges)

/** First instant after [now] at which Home changes: a greeting edge or the next local midnight. */
@Suppress("UNUSED_PARAMETER")
fun nextHomeCalendarBoundary(now: Instant, zone: ZoneId, locale: Locale): Instant {
    val date = now.atZone(zone).toLocalDate()
    return GREETING_EDGES.map { date.atTime(it).atZone(zone).toInstant() }
        .plus(date.plusDays(1).atStartOfDay(zone).toInstant())
        .filter { it > now }
        .min()
}

/** First instant after [now] at which Stats changes: the next local midnight. */
@Suppress("UNUSED_PARAMETER")
fun nextStatsCalendarBoundary(now: Instant, zone: ZoneId, locale: Locale): Instant =
    now.atZone(zone).toLocalDate().plusDays(1).atStartOfDay(zone).toInstant()

private val GREETING_EDGES = listOf(LocalTime.of(5, 0), LocalTime.of(12, 0), LocalTime.of(17, 0))
