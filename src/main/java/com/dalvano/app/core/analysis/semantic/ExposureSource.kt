package com.dalvano.app.core.analysis.semantic

/** Everyday channels through which the matching event could have been met. */
enum class ExposureSource(val storageKey: String) {
    MEDIA("media"),
    SOCIAL_MEDIA("social_media"),
    CONVERSATION("conversation"),
    READING("reading"),
    WORK_OR_STUDY("work_or_study"),
    DAILY_ROUTINE("daily_routine"),
    SURROUNDINGS("surroundings"),
    OTHER("other")
}
