/*
 * Draws a card whose content column sits inside a Material3 Surface styled from the SyncPoint
 * theme locals. When LocalCosmicHome is true, the card becomes see-through: the surface is
 * transparent, the border uses a gradient brush, the column gets a glass fill, and two pulsing
 * radial glows are painted behind it. Otherwise the surface uses the raised color, with the accent
 * border or the default outline. The glow flag and accent pick the shadow elevation and colors.
 * Modifiers run in this order: the caller's modifier, the glow drawing, then the shadow.
 */
package com.dalvano.app.core.designsystem.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.dalvano.app.core.designsystem.theme.CosmicHomeStyle
import com.dalvano.app.core.designsystem.theme.LocalCosmicHome
import com.dalvano.app.core.designsystem.theme.LocalCosmicSeconds
import com.dalvano.app.core.designsystem.theme.LocalSyncPointComponentShapes
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointAccent
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.colors
import kotlin.math.PI
import kotlin.math.sin

/**
 * The shape and padding defaults read the theme locals at the call site, so a caller's explicit
 * value bypasses the theme.
 */
@Composable
fun SyncPointCard(
    modifier: Modifier = Modifier,
    shape: Shape = LocalSyncPointComponentShapes.current.card,
    contentPadding: PaddingValues = PaddingValues(LocalSyncPointDimensions.current.standardCardPadding),
    accent: SyncPointAccent? = null,
    glow: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    val dimensions = LocalSyncPointDimensions.current
    // A null accent leaves accentColors null, so the border falls back to the outline color and
    // the glow shadow falls back to the plain ambient and spot colors.
    val accentColors = accent?.let { colors(it) }
    
    // Cosmic home-only glass & gradient outline
    val cosmic = LocalCosmicHome.current
    // cosmicSeconds is only read inside the draw lambda below, where its value sets the pulse
    // phase.
    val cosmicSeconds = LocalCosmicSeconds.current
    // The draw lambda is rebuilt only when cosmic, cosmicSeconds or dimensions change. Chained before shadow
    // and Surface, it paints beneath the card and is not clipped to its shape.
    val cosmicGlow = Modifier.drawBehind(remember<DrawScope.() -> Unit>(cosmic, cosmicSeconds, dimensions) {
        {
            // The glow alpha breathes between 0.28 and 0.35 over a 16-second period. For example,
            // 4 seconds give sin(π/2) = 1 and an alpha of 0.35, while 12 seconds give 0.28.
            if (cosmic) {
                // Subtle radial field glow
                val glowPulse = 0.28f + 0.07f * (sin((cosmicSeconds.value / 16f * 2f * PI).toFloat()) * 0.5f + 0.5f) // gentle breathe
                // One glow sits on the left edge and one on the right, at 15% and 85% of the
                // height. For example, a card 200 px tall puts them at y = 30 and y = 170.
                val centers = listOf(
                    Offset(0f, size.height * 0.15f) to CosmicHomeStyle.magenta,
                    Offset(size.width, size.height * 0.85f) to CosmicHomeStyle.blue
                )
                centers.forEach { (center, tint) ->
                    val radius = dimensions.spacing.xxl.toPx()
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(tint.copy(alpha = glowPulse), Color.Transparent),
                            center = center,
                            radius = radius
                        ),
                        radius = radius,
                        center = center
                    )
                }
            }
        }
    })
    
    val ambient = SyncPointColors.cardShadowAmbient
    val spot = SyncPointColors.cardShadowSpot
    Surface(
        modifier = modifier
            .then(cosmicGlow)
            .shadow(
                elevation = if (glow && accentColors != null) dimensions.elevation.floating else dimensions.elevation.card,
                shape = shape,
                ambientColor = if (glow) {
                    accentColors?.glow ?: ambient
                } else {
                    ambient
                },
                spotColor = if (glow) {
                    accentColors?.glow ?: spot
                } else {
                    spot
                }
            ),
        shape = shape,
        color = if (cosmic) Color.Transparent else SyncPointColors.surfaceRaised,
        contentColor = SyncPointColors.textPrimary,
        border = if (cosmic) {
            // The cosmic border ignores the accent entirely, even when one is given.
            BorderStroke(dimensions.outlineWidth, CosmicHomeStyle.borderBrush)
        } else {
            BorderStroke(dimensions.outlineWidth, accentColors?.border ?: SyncPointColors.outline)
        }
    ) {
        // The glass background comes before the padding, so the fill covers the padded area as
        // well as the content.
        Column(
            modifier = Modifier
                .then(
                    if (cosmic) {
                        // Glass-dark fill
                        Modifier.background(CosmicHomeStyle.glass)
                    } else Modifier
                )
                .padding(contentPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content
        )
    }
}
