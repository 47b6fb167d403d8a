package com.dalvano.app.data.preferences

import android.content.SharedPreferences
import com.dalvano.app.core.inkblot.InkblotSettingsRepository

/** Keeps inkblot settings beside the profile; its keys are to start with "inkblot_" so they don't collide. */
class SharedPreferencesInkblotSettingsRepository(
    @Suppress("unused") private val preferences: SharedPreferences,
) : InkblotSettingsRepository
