/*
 * Exposes timeOfDayKeyLabel as a callable object, usable only inside composition.
 */
package com.dalvano.app.feature.stats

import androidx.compose.runtime.Composable

private object TimeOfDayKeyLabelRef {
    @Composable
    operator fun invoke(key: String): String = timeOfDayKeyLabel(key)
}
