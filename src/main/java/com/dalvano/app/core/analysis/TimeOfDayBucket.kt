package com.dalvano.app.core.analysis

import java.time.LocalTime

/** Parts of the local day; storageKey is what Stats parses. Edges at 05:00, 12:00, 17:00, 21:00. */
enum class TimeOfDayBucket(val storageKey: String) {
    Morning("morning"),
    Afternoon("afternoon"),
    Evening("evening"),
    Night("night");

    companion object {
        fun of(time: LocalTime): TimeOfDayBucket = when (time.hour) {
            in 5..11 -> Morning
            in 12..16 -> Afternoon
            in 17..20 -> Evening
            else -> Night
        }
    }
}
