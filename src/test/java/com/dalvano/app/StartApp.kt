/*
 * Takes two screenshots of a cold start with the Compose clock under manual control. The first
 * comes after 800 ms of frames, while the intro runs. The second comes after a further 3 s, once
 * the clock advances freely again and the app has idled. Each frame is drawn in software by
 * decorView.draw on the UI thread into a bitmap the size of the window.
 */
package com.dalvano.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: launches MainActivity (through the manifest's SyncPointApplication)
 * and writes what it shows to target/start-1-intro.png, then, once the intro is done,
 * target/start-2-home.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.mainClock.autoAdvance = false
        rule.mainClock.advanceTimeBy(800)
        snap("start-1-intro.png")
        rule.mainClock.advanceTimeBy(3_000)
        // Handing the clock back lets remaining animations and work settle before waitForIdle
        // returns.
        rule.mainClock.autoAdvance = true
        rule.waitForIdle()
        snap("start-2-home.png")
    }

    private fun snap(name: String) {
        val file = File("target", name)
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing must happen on the UI thread, where the view hierarchy lives.
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote ${file.absolutePath}")
    }
}
