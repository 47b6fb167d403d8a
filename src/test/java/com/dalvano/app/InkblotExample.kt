package com.dalvano.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.inkblotengine.engine.InkblotRenderConfig
import com.example.inkblotengine.engine.ShiftingInkblot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The inkblot library's example (README): a plain composable that places ShiftingInkblot as a caller
 * would, and writes what it shows to target/inkblot-1.png and, four seconds on, target/inkblot-2.png.
 * The blot draws with an AGSL RuntimeShader, which only a hardware PixelCopy renders here.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class, qualifiers = "w320dp-h320dp-xhdpi")
class InkblotExample {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Composable
    fun BlotCard() {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            ShiftingInkblot(
                modifier = Modifier.size(280.dp),
                config = InkblotRenderConfig(speed = 1.5f, glowIntensity = 1.2f),
                seed = 42L
            )
        }
    }

    @Test
    fun showBlot() {
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
        // The blot animates without end, so Compose never idles: the clock is moved by hand.
        rule.mainClock.autoAdvance = false
        rule.setContent { BlotCard() }
        rule.mainClock.advanceTimeBy(500)
        snap("inkblot-1.png")
        rule.mainClock.advanceTimeBy(4_000)
        snap("inkblot-2.png")
    }

    private fun snap(name: String) {
        val window = rule.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
        val file = File("target", name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote ${file.absolutePath}")
    }
}
