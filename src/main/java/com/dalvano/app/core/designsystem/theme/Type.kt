/*
 * Maps Material 3 typography roles onto SyncPoint text styles, so Material components pick up the
 * app's styles. Some styles fill two roles: greeting serves displaySmall and headlineMedium, label
 * serves titleSmall and labelMedium, and caption serves bodySmall and labelSmall.
 */
package com.dalvano.app.core.designsystem.theme

import androidx.compose.material3.Typography

val SyncPointTypography = Typography(
    displayLarge = SyncPointTextStyles.display,
    displayMedium = SyncPointTextStyles.statValue,
    displaySmall = SyncPointTextStyles.greeting,
    headlineLarge = SyncPointTextStyles.screenTitle,
    headlineMedium = SyncPointTextStyles.greeting,
    headlineSmall = SyncPointTextStyles.brand,
    titleLarge = SyncPointTextStyles.sectionTitle,
    titleMedium = SyncPointTextStyles.cardTitle,
    titleSmall = SyncPointTextStyles.label,
    bodyLarge = SyncPointTextStyles.body,
    bodyMedium = SyncPointTextStyles.supportingBody,
    bodySmall = SyncPointTextStyles.caption,
    labelLarge = SyncPointTextStyles.button,
    labelMedium = SyncPointTextStyles.label,
    labelSmall = SyncPointTextStyles.caption
)
