/*
 * Derives Home's greeting from the instant's local time in the given zone through TimeOfDayBucket,
 * so both use the same hour edges.
 */
package com.dalvano.app.core.analysis

import java.time.Instant
import java.time.ZoneId

/** Home's greeting; night folds into Evening. Edges equal TimeOfDayBucket's: 05:00, 12:00, 17:00. */
enum class GreetingPeriod { Morning, Afternoon, Evening }

fun greetingPeriodAt(instant: Instant, zone: ZoneId): GreetingPeriod =
    when (TimeOfDayBucket.of(instant.atZone(zone).toLocalTime())) {
        TimeOfDayBucket.Morning -> GreetingPeriod.Morning
        TimeOfDayBucket.Afternoon -> GreetingPeriod.Afternoon
        // Night, 21:00 to 04:59, greets as Evening.
        TimeOfDayBucket.Evening, TimeOfDayBucket.Night -> GreetingPeriod.Evening
    }
