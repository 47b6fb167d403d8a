/*
 * Lists the four time units a compact duration value can carry.
 */
package com.dalvano.app.core.ui

enum class CompactDurationUnit {
    Hours,
    Minutes,
    Seconds,
    Milliseconds
}
