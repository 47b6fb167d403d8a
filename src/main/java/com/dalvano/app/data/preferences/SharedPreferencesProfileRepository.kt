/*
 * Keeps an optional display name in SharedPreferences and exposes it as a flow. Reads and writes
 * normalise the value the same way: it is trimmed, and an empty result counts as absent. Each
 * collector gets the current value, then a fresh read whenever the key changes, with repeated
 * values dropped. A write commits synchronously on the IO dispatcher and throws if the commit
 * fails.
 */
package com.dalvano.app.data.preferences

import android.content.SharedPreferences
import com.dalvano.app.core.profile.ProfileRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.withContext

class SharedPreferencesProfileRepository(
    private val preferences: SharedPreferences,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ProfileRepository {
    /**
     * callbackFlow is cold, so each collector registers its own listener, and collection ending
     * removes that listener.
     */
    override val displayName: Flow<String?> = callbackFlow {
        fun normalizedValue(): String? = preferences
            .getString(DISPLAY_NAME_KEY, null)
            ?.trim()
            ?.ifEmpty { null }

        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == DISPLAY_NAME_KEY) {
                trySend(normalizedValue())
            }
        }
        // The current value is sent first so that collectors do not have to wait for a change.
        trySend(normalizedValue())
        preferences.registerOnSharedPreferenceChangeListener(listener)
        awaitClose {
            preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }.distinctUntilChanged()

    override suspend fun setDisplayName(displayName: String?) {
        // For example, "  Ana " is stored as "Ana", while "   " becomes null and removes the key.
        val normalized = displayName?.trim()?.ifEmpty { null }
        val committed = withContext(ioDispatcher) {
            preferences.edit()
                .also { editor ->
                    if (normalized == null) {
                        editor.remove(DISPLAY_NAME_KEY)
                    } else {
                        editor.putString(DISPLAY_NAME_KEY, normalized)
                    }
                }
                .commit()
        }
        // Throws IllegalStateException when commit returns false.
        check(committed) { "Unable to persist display name" }
    }

    private companion object {
        const val DISPLAY_NAME_KEY = "display_name"
    }
}
