/*
 * Draws the brand logo drawable at a fixed size, defaulting to the theme's standard logo size,
 * with an optional accessibility description.
 */
package com.dalvano.app.core.designsystem.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import com.dalvano.app.R
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions

/** Logotipo de la marca desde drawable, con descripción accesible opcional. */
@Composable
fun SyncPointLogo(
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    size: Dp = LocalSyncPointDimensions.current.standardLogoSize,
) {
    // ContentScale.Fit scales the drawable to fit inside the square size box while keeping its
    // aspect ratio, so nothing is cropped.
    Image(
        painter = painterResource(R.drawable.syncpoint_logo),
        contentDescription = contentDescription,
        modifier = modifier.size(size),
        contentScale = ContentScale.Fit,
    )
}
