/*
 * Shows a full-screen launch intro that blocks touches, spins a swirl image, fades in a wordmark
 * and a tagline, and then calls a finish callback. One LaunchedEffect keyed on motionEnabled
 * drives the whole timeline through three Animatable values, and graphicsLayer blocks read those
 * values while drawing. Sizes and text styles switch to a compact set on short screens or at large
 * font scales. rememberSystemAnimationsEnabled reads the system animator scale, which makes it a
 * likely source for motionEnabled. The swirl's rotation is also written to a custom semantics
 * property, so tests can read it.
 */
package com.dalvano.app.feature.launch

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvano.app.R
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun LaunchIntroOverlay(
    onFinished: () -> Unit,
    motionEnabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // The Animatables are keyed on motionEnabled, so toggling it creates fresh values. With motion
    // off, both text alphas start at 1 and the text shows at once, while rotation stays at 0.
    val rotation = remember(motionEnabled) { Animatable(0f) }
    val wordmarkAlpha = remember(motionEnabled) {
        Animatable(if (motionEnabled) 0f else 1f)
    }
    val taglineAlpha = remember(motionEnabled) {
        Animatable(if (motionEnabled) 0f else 1f)
    }

    // This keeps the latest onFinished without restarting the timeline when the caller passes a
    // new lambda.
    val currentOnFinished by rememberUpdatedState(onFinished)
    LaunchedEffect(motionEnabled) {
        if (motionEnabled) {
            // coroutineScope returns only after all three children finish. Rotation takes 1500 ms,
            // the wordmark 400 + 500 = 900 ms and the tagline 700 + 450 = 1150 ms, so this block
            // ends at about 1500 ms. After the 150 ms hold, onFinished runs at about 1650 ms. With
            // reduced motion, only the 150 ms hold runs.
            coroutineScope {
                launch {
                    rotation.animateTo(
                        targetValue = 360f,
                        animationSpec = tween(
                            durationMillis = RotationDurationMillis,
                            easing = FastOutSlowInEasing,
                        ),
                    )
                }
                launch {
                    delay(WordmarkDelayMillis)
                    wordmarkAlpha.animateTo(
                        1f,
                        tween(WordmarkFadeMillis),
                    )
                }
                launch {
                    delay(TaglineDelayMillis)
                    taglineAlpha.animateTo(
                        1f,
                        tween(TaglineFadeMillis),
                    )
                }
            }
        }
        delay(
            if (motionEnabled) CompletedHoldMillis
            else ReducedMotionHoldMillis,
        )
        // The effect is cancelled if the overlay leaves composition or motionEnabled changes
        // first. In that case this run never calls the callback, and a key change restarts the
        // timeline from the beginning.
        currentOnFinished()
    }

    // BoxWithConstraints supplies the maxWidth and maxHeight that the compact sizing below depends
    // on.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(SyncPointColors.backgroundTop)
            .consumePointers()
            .testTag(LaunchIntroTestTags.Overlay),
    ) {
        DecorativeImage(
            resource = R.drawable.syncpoint_splash_background,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // A 14% black layer dims the background image under the swirl and text.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.14f)),
        )

        // The layout is compact when the height is at most 420 dp or the font scale is at least
        // 1.5. For example, 360 × 800 dp at scale 1.0 is not compact, but the same screen at scale
        // 1.5 is.
        val isCompact = maxHeight <= ShortLayoutMaxHeight ||
            LocalDensity.current.fontScale >= LargeFontScale
        // The swirl takes the smallest of three bounds. At 360 × 800 dp non-compact, that is
        // min(230.4, 304, 300) = 230.4 dp. At 360 × 400 dp compact, it is min(122.4, 72, 96) = 72
        // dp.
        val swirlSize = if (isCompact) {
            minOf(maxWidth * 0.34f, maxHeight * 0.18f, CompactSwirlMaxSize)
        } else {
            minOf(maxWidth * 0.64f, maxHeight * 0.38f, 300.dp)
        }
        val betweenWordmarkAndRule =
            if (isCompact) CompactVerticalGap else 18.dp
        val betweenRuleAndTagline =
            if (isCompact) CompactVerticalGap else 18.dp
        val wordmarkStyle = if (isCompact) {
            SyncPointTextStyles.brand.copy(
                brush = SyncPointColors.primaryActionBrush,
                fontWeight = FontWeight.Medium,
                letterSpacing = 3.sp,
            )
        } else {
            SyncPointTextStyles.display.copy(
                brush = SyncPointColors.primaryActionBrush,
                fontWeight = FontWeight.Medium,
                letterSpacing = 7.sp,
            )
        }
        val taglineStyle = SyncPointTextStyles.caption.copy(
            brush = SyncPointColors.primaryActionBrush,
            fontWeight = FontWeight.Medium,
            letterSpacing = if (isCompact) 1.sp else 2.sp,
        )

        // The weighted spacers above and below split the free height 1 : 0.82, which places the
        // group slightly above centre.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.weight(1f))
            DecorativeImage(
                resource = R.drawable.syncpoint_cosmic_swirl,
                modifier = Modifier
                    .size(swirlSize)
                    .graphicsLayer {
                        // Reading the value inside the layer block applies each rotation frame at
                        // the layer stage. The semantics block below mirrors the same value for
                        // tests.
                        rotationZ = rotation.value
                    }
                    .semantics(mergeDescendants = false) {
                        launchIntroRotation = rotation.value
                    }
                    .testTag(LaunchIntroTestTags.Swirl),
            )
            Spacer(Modifier.height(if (isCompact) CompactVerticalGap else 40.dp))
            Text(
                text = stringResource(R.string.launch_wordmark),
                modifier = Modifier
                    .fillMaxWidth()
                    .graphicsLayer { alpha = wordmarkAlpha.value }
                    .testTag(LaunchIntroTestTags.Wordmark),
                style = wordmarkStyle,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(betweenWordmarkAndRule))
            // This is a 1 dp rule across 72% of the width, painted with the same brush as the
            // text.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.72f)
                    .height(1.dp)
                    .background(SyncPointColors.primaryActionBrush),
            )
            Spacer(Modifier.height(betweenRuleAndTagline))
            Text(
                text = stringResource(R.string.launch_tagline),
                modifier = Modifier
                    .fillMaxWidth()
                    .graphicsLayer { alpha = taglineAlpha.value }
                    .testTag(LaunchIntroTestTags.Tagline),
                style = taglineStyle,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.weight(0.82f))
        }
    }
}

/**
 * A scale of 0 means system animations are off, which returns false. A missing setting defaults to
 * 1, which counts as enabled. The result is remembered per context, so a settings change while
 * this is composed is not picked up.
 */
@Composable
fun rememberSystemAnimationsEnabled(): Boolean {
    val context = LocalContext.current
    return remember(context) {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) > 0f
    }
}

/**
 * The null contentDescription keeps these purely visual images out of accessibility output.
 */
@Composable
private fun DecorativeImage(
    resource: Int,
    modifier: Modifier,
    contentScale: ContentScale = ContentScale.Fit,
) {
    Image(
        painter = painterResource(resource),
        contentDescription = null,
        modifier = modifier,
        contentScale = contentScale,
    )
}

// Swallows every pointer event so touches don't reach the content beneath the overlay.
private fun Modifier.consumePointers(): Modifier =
    pointerInput(Unit) {
        // The loop reads every event on the Initial pass and consumes each change. It never exits
        // on its own and ends only when the pointerInput coroutine is cancelled.
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                event.changes.forEach { it.consume() }
            }
        }
    }

/**
 * This exposes the swirl's current angle in the semantics tree, so UI tests can check the rotation
 * without reading pixels.
 */
val LaunchIntroRotationKey =
    SemanticsPropertyKey<Float>("Launch intro swirl rotation")
var SemanticsPropertyReceiver.launchIntroRotation by LaunchIntroRotationKey

/**
 * Layout thresholds: a height at or below 420 dp forces the compact layout, which caps the swirl
 * at 96 dp and uses 8 dp gaps.
 */
private val ShortLayoutMaxHeight = 420.dp
private val CompactSwirlMaxSize = 96.dp
private val CompactVerticalGap = 8.dp
/**
 * Timings are in milliseconds. Delays are Long for delay(), and tween durations are Int.
 */
private const val RotationDurationMillis = 1_500
private const val WordmarkDelayMillis = 400L
private const val WordmarkFadeMillis = 500
private const val TaglineDelayMillis = 700L
private const val TaglineFadeMillis = 450
private const val CompletedHoldMillis = 150L
private const val ReducedMotionHoldMillis = 150L
private const val LargeFontScale = 1.5f
