/*
 * Reusable composable lambdas for the profile screen's back icon and display-name label. Because
 * they are properties of an object, each lambda is created once and the same instance is shared by
 * every caller.
 */
package com.dalvano.app.feature.profile

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource

import com.dalvano.app.R
import com.dalvano.app.core.designsystem.theme.SyncPointColors

internal object ComposableSingletonsProfileScreenKt {
    /**
     * Icon tinted with the theme's primary text color, with a localized description for
     * accessibility.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = ImageVector.vectorResource(R.drawable.ic_back),
            contentDescription = stringResource(R.string.back_description),
            tint = SyncPointColors.textPrimary,
        )
    }

    val displayNameLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.profile_display_name),
        )
    }
}
