/*
 * Bundles an action's string-resource label, drawable-resource icon, tag, accent and click
 * callback into one value.
 */
package com.dalvano.app.feature.home

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.dalvano.app.core.designsystem.theme.SyncPointAccent

internal data class HomeAction(
    @param:StringRes val label: Int,
    @param:DrawableRes val icon: Int,
    val tag: String,
    val accent: SyncPointAccent,
    val onClick: () -> Unit,
)
