package com.dalvano.app.feature.launch

/**
 * There is one instance per process, so consume() succeeds once until the process restarts.
 */
internal val processLaunchIntroSession = LaunchIntroSession()
