/*
 * Fixed tag strings for finding the launch intro's overlay, swirl, wordmark and tagline in UI
 * tests.
 */
package com.dalvano.app.feature.launch

internal object LaunchIntroTestTags {
    const val Overlay = "launch_intro_overlay"
    const val Swirl = "launch_intro_swirl"
    const val Wordmark = "launch_intro_wordmark"
    const val Tagline = "launch_intro_tagline"
}
