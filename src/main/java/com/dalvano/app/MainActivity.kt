/*
 * Hosts the Compose UI. On creation it reads the launch-intro flag, sets transparent dark
 * edge-to-edge system bars, and renders SyncPointApp inside the theme using the application's
 * shared container. On each resume it passes purchase reconciliation to
 * reconcilePurchasesOnActivityResume.
 */
package com.dalvano.app

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.dalvano.app.core.designsystem.theme.SyncPointTheme
import com.dalvano.app.feature.launch.processLaunchIntroSession
import com.dalvano.app.navigation.SyncPointApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flag is read once per onCreate, before any UI is set, and is then passed into
        // SyncPointApp.
        val showLaunchIntro = processLaunchIntroSession.consume()

        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
        )
        setContent {
            SyncPointTheme {
                SyncPointApp(
                    appContainer = (application as SyncPointApplication).appContainer,
                    showLaunchIntro = showLaunchIntro
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // With enabled = false the helper returns at once, so the purchase processor is not
        // touched. When enabled, failures are logged as warnings instead of being thrown.
        reconcilePurchasesOnActivityResume(
            reconcilePurchases = {
                (application as SyncPointApplication).appContainer.purchaseProcessor.onForeground()
            },
            onFailure = { failure ->
                Log.w(TAG, "Billing foreground reconciliation unavailable", failure)
            },
            enabled = false
        )
    }

    private companion object {
        const val TAG = "MainActivity"
    }
}
