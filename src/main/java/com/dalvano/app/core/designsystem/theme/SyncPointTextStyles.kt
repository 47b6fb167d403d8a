/*
 * Defines the app's fixed type scale as TextStyle values in sp; most set size, line height and
 * weight, and a few reuse or copy another style.
 */
package com.dalvano.app.core.designsystem.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The app's text styles; SyncPointTypography maps the Material roles onto them. */
object SyncPointTextStyles {
    val display = TextStyle(fontSize = 40.sp, lineHeight = 48.sp, fontWeight = FontWeight.SemiBold)
    val statValue = TextStyle(fontSize = 32.sp, lineHeight = 40.sp, fontWeight = FontWeight.Bold)
    val greeting = TextStyle(fontSize = 28.sp, lineHeight = 36.sp, fontWeight = FontWeight.SemiBold)
    /**
     * Same 28sp size and 36sp line height as greeting; only the weight differs (Bold against
     * SemiBold).
     */
    val screenTitle = TextStyle(fontSize = 28.sp, lineHeight = 36.sp, fontWeight = FontWeight.Bold)
    val brand = TextStyle(fontSize = 20.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold)
    val sectionTitle = TextStyle(fontSize = 20.sp, lineHeight = 28.sp, fontWeight = FontWeight.SemiBold)
    val cardTitle = TextStyle(fontSize = 16.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold)
    /**
     * No fontWeight is set here, so the weight comes from whatever style or default this is merged
     * with.
     */
    val body = TextStyle(fontSize = 16.sp, lineHeight = 24.sp)
    val supportingBody = TextStyle(fontSize = 14.sp, lineHeight = 20.sp)
    val label = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium)
    val caption = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)
    val button = TextStyle(fontSize = 16.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold)
    val metricValue = TextStyle(fontSize = 24.sp, lineHeight = 32.sp, fontWeight = FontWeight.Bold)
    /**
     * This is the same instance as label, not a copy, so any change to label also changes metric
     * labels.
     */
    val metricLabel = label
    val metricSupporting = caption
    val navigationLabel = TextStyle(fontSize = 12.sp, lineHeight = 16.sp, fontWeight = FontWeight.Medium)
    /**
     * A copy with only the weight raised, so selected and unselected navigation labels keep the
     * same 12sp size and 16sp line height.
     */
    val navigationLabelSelected = navigationLabel.copy(fontWeight = FontWeight.Bold)
}
