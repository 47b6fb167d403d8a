/*
 * Holds one compile-time flag; paid analysis is set to off here.
 */
package com.dalvano.app.core.release

object ReleaseAvailability {
    const val PAID_ANALYSIS_ENABLED: Boolean = false
}
