/*
 * Wraps content in a full-size box and publishes two composition locals to it: whether the cosmic
 * home is active, and a shared clock in seconds. The clock comes from rememberCosmicMotionSeconds.
 * It runs a 16-second linear loop only while the home is active, the system animator duration
 * scale is above zero and the lifecycle is RESUMED. Otherwise it is a state held at zero.
 * CosmicPoolOverlay reads that clock to pick a caustics frame, so it follows the shared clock only
 * when placed inside CosmicHomeBackground's content.
 */
package com.dalvano.app.core.designsystem.component

import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.dalvano.app.R
import com.dalvano.app.core.designsystem.theme.LocalCosmicHome
import com.dalvano.app.core.designsystem.theme.LocalCosmicSeconds
import kotlin.math.roundToInt

@Composable
fun CosmicHomeBackground(
    active: Boolean,
    content: @Composable () -> Unit,
) {
    val seconds = rememberCosmicMotionSeconds(active = active)

    CompositionLocalProvider(
        LocalCosmicHome provides active,
        LocalCosmicSeconds provides seconds,
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}

@Composable
private fun rememberCosmicMotionSeconds(active: Boolean): State<Float> {
    val resolver = LocalContext.current.contentResolver
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the resolver, so the setting is read once per resolver and afterwards kept current
    // only by the observer registered below.
    val animationsEnabled = remember(resolver) {
        mutableStateOf(resolver.animationsEnabled())
    }
    // This state is never written, so a paused clock always reads 0, which makes the overlay hold
    // its first frame.
    val still = remember { mutableFloatStateOf(0f) }
    val lifecycleState by lifecycle.currentStateAsState()

    // The observer's handler uses the main looper, so onChange writes the Compose state on the
    // main thread; onDispose unregisters it when the resolver changes or the composable leaves.
    DisposableEffect(resolver) {
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                animationsEnabled.value = resolver.animationsEnabled()
            }
        }
        resolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
            false,
            observer,
        )
        onDispose { resolver.unregisterContentObserver(observer) }
    }

    // The transition is remembered only inside this branch, so whenever any condition turns false
    // it leaves composition and the loop restarts from 0 when it returns.
    return if (active && animationsEnabled.value && lifecycleState == Lifecycle.State.RESUMED) {
        rememberInfiniteTransition(label = "cosmic-home")
            .animateFloat(
                initialValue = 0f,
                targetValue = 16f,
                animationSpec = infiniteRepeatable(
                    animation = tween(16_000, easing = LinearEasing),
                ),
                label = "cosmic-seconds",
            )
    } else {
        still
    }
}

/**
 * A missing setting defaults to 1f (enabled); a scale of 0 means the user has turned animator
 * animations off.
 */
private fun ContentResolver.animationsEnabled(): Boolean =
    Settings.Global.getFloat(this, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f

@Composable
fun CosmicPoolOverlay(modifier: Modifier = Modifier) {
    val atlas = ImageBitmap.imageResource(R.drawable.sp_pool_caustics_atlas)
    val seconds = LocalCosmicSeconds.current
    Canvas(modifier) {
        // 120 tiles of 128x128 px, 10 per row, played at 15 frames per second
        val frame = (seconds.value * 15f).toInt() % 120
        // Frame 22 sits in column 2 and row 2, giving a source offset of (256, 256).
        val x = (frame % 10) * 128
        val y = (frame / 10) * 128
        drawImage(
            image = atlas,
            srcOffset = IntOffset(x, y),
            srcSize = IntSize(128, 128),
            dstSize = IntSize(
                size.width.roundToInt().coerceAtLeast(1),
                size.height.roundToInt().coerceAtLeast(1),
            ),
            blendMode = BlendMode.Screen,
        )
    }
}
