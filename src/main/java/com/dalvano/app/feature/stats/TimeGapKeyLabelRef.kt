/*
 * Exposes timeGapKeyLabel as a callable object, usable only inside composition.
 */
package com.dalvano.app.feature.stats

import androidx.compose.runtime.Composable

private object TimeGapKeyLabelRef {
    @Composable
    operator fun invoke(key: String): String = timeGapKeyLabel(key)
}
