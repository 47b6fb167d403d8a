/*
 * Builds the app's root screen: a full-size box with the navigation host inside a background, and
 * a launch intro overlay drawn above it. Whether the intro shows is local state seeded from
 * showLaunchIntro, and the overlay clears it through onFinished. While the intro shows, the
 * background subtree is hidden from accessibility services. The first-run cloud consent is
 * composed only after the intro is hidden.
 */
package com.dalvano.app.navigation

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics

import com.dalvano.app.core.designsystem.component.SyncPointBackground
import com.dalvano.app.di.AppContainer
import com.dalvano.app.feature.launch.LaunchIntroOverlay
import com.dalvano.app.feature.launch.rememberSystemAnimationsEnabled
import com.dalvano.app.feature.settings.FirstRunCloudConsent

@Composable
fun SyncPointApp(
    appContainer: AppContainer,
    showLaunchIntro: Boolean,
    modifier: Modifier = Modifier,
) {
    val motionEnabled = rememberSystemAnimationsEnabled()
    var introVisible by rememberLaunchIntroVisibility(showLaunchIntro)

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        SyncPointBackground(
            modifier = Modifier
                .fillMaxSize()
                .launchIntroBackgroundSemantics(introVisible),
        ) {
            SyncPointNavHost(
                appContainer = appContainer,
                modifier = Modifier.fillMaxSize(),
            )
        }

        // There is no enter transition, so the overlay covers the content from the first frame.
        // The exit fades over 350 ms when system animations are on and over 100 ms when they are
        // off.
        AnimatedVisibility(
            visible = introVisible,
            modifier = Modifier.fillMaxSize(),
            enter = EnterTransition.None,
            exit = fadeOut(animationSpec = tween(durationMillis = if (motionEnabled) 350 else 100)),
        ) {
            LaunchIntroOverlay(
                onFinished = { introVisible = false },
                motionEnabled = motionEnabled,
            )
        }

        // introVisible turns false as soon as the fade-out starts, so the consent is composed
        // while the overlay is still fading.
        if (!introVisible) {
            FirstRunCloudConsent(appContainer = appContainer)
        }
    }
}

/**
 * The state is keyed on showLaunchIntro. If the argument changes, the state resets to the new
 * value. If it stays the same, onFinished's false is kept across recompositions.
 */
@Composable
internal fun rememberLaunchIntroVisibility(showLaunchIntro: Boolean) =
    remember(showLaunchIntro) { mutableStateOf(showLaunchIntro) }

// Hides the background content from accessibility services while the intro overlay is shown.
internal fun Modifier.launchIntroBackgroundSemantics(introVisible: Boolean): Modifier =
    if (introVisible) clearAndSetSemantics { } else this
