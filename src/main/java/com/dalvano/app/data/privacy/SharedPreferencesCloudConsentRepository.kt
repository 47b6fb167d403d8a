/*
 * Persists whether cloud analysis is allowed, alongside a policy version, and mirrors the decision
 * in a StateFlow. A mutex serialises setAllowed calls, and each call raises the state's generation
 * by one. At construction, a value saved under another policy version, a missing value or a value
 * of the wrong type all give the default CloudConsent. A decline is published before the write,
 * while a grant is published only after a successful commit.
 */
package com.dalvano.app.data.privacy

import android.content.SharedPreferences
import com.dalvano.app.core.privacy.CloudConsent
import com.dalvano.app.core.privacy.CloudConsentDecision
import com.dalvano.app.core.privacy.CloudConsentRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SharedPreferencesCloudConsentRepository(
    private val preferences: SharedPreferences,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : CloudConsentRepository {
    private val updates = Mutex()
    private val mutableState = MutableStateFlow(readConsent())
    override val state: StateFlow<CloudConsent> = mutableState.asStateFlow()

    override suspend fun setAllowed(allowed: Boolean) = updates.withLock {
        val optimistic = CloudConsent(
            if (allowed) CloudConsentDecision.ALLOWED else CloudConsentDecision.DECLINED,
            mutableState.value.generation + 1L,
        )
        // The state stops allowing at once, and it stays declined even if the write then fails.
        if (!allowed) mutableState.value = optimistic
        // NonCancellable lets the commit and the state update finish even if the caller is
        // cancelled, so the disk and the state stay in step.
        withContext(ioDispatcher + NonCancellable) {
            val committedWithPolicy = preferences.edit()
                .putBoolean(ALLOWED_KEY, allowed)
                .putInt(VERSION_KEY, POLICY_VERSION)
                .commit()
            // A failed write falls back to a stored decline before reporting the failure.
            if (!committedWithPolicy) {
                preferences.edit()
                    .putBoolean(ALLOWED_KEY, false)
                    .putInt(VERSION_KEY, POLICY_VERSION)
                    .commit()
            }
            // For a failed grant, this throws before the state is changed, so the earlier decision
            // remains visible.
            check(committedWithPolicy) { "Unable to save cloud-analysis preference" }
            mutableState.value = optimistic
        }
    }

    private fun readConsent(): CloudConsent = try {
        // getInt falls back to 0 when no version is stored, so older or missing entries do not
        // match POLICY_VERSION 1.
        if (
            preferences.getInt(VERSION_KEY, 0) != POLICY_VERSION ||
            !preferences.contains(ALLOWED_KEY)
        ) {
            CloudConsent()
        } else {
            CloudConsent(
                if (preferences.getBoolean(ALLOWED_KEY, false)) {
                    CloudConsentDecision.ALLOWED
                } else {
                    CloudConsentDecision.DECLINED
                },
            )
        }
    } catch (_: ClassCastException) {
        // Thrown when either key holds a value of a different type.
        CloudConsent()
    }

    private companion object {
        const val ALLOWED_KEY = "cloud_analysis_allowed"
        const val VERSION_KEY = "cloud_analysis_consent_version"
        const val POLICY_VERSION = 1
    }
}
