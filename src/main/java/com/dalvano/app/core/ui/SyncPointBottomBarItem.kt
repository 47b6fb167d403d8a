/*
 * Immutable value pairing a string key, label and content description with an icon.
 */
package com.dalvano.app.core.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class SyncPointBottomBarItem(
    val key: String,
    val label: String,
    val actionContentDescription: String,
    val icon: ImageVector,
)
