/*
 * Lets one caller claim the launch intro: consume is synchronized and returns true only on its
 * first call per instance.
 */
package com.dalvano.app.feature.launch

internal class LaunchIntroSession {
    private var consumed = false

    @Synchronized
    fun consume(): Boolean {
        if (consumed) return false
        consumed = true
        return true
    }
}

internal val processLaunchIntroSession = LaunchIntroSession()
