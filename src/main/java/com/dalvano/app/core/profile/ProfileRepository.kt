/*
 * Exposes a flow of an optional display name and a suspending setter that can take null.
 */
package com.dalvano.app.core.profile

import kotlinx.coroutines.flow.Flow

interface ProfileRepository {
    val displayName: Flow<String?>

    suspend fun setDisplayName(displayName: String?)
}
