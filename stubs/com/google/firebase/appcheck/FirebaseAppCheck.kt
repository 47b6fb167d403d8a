// Stand-in for Firebase App Check (com.google.firebase:firebase-appcheck), which no registry
// serves: one instance that keeps the installed provider factory and the auto-refresh flag.
package com.google.firebase.appcheck

interface AppCheckProviderFactory

abstract class FirebaseAppCheck {
    abstract fun installAppCheckProviderFactory(factory: AppCheckProviderFactory)

    abstract fun setTokenAutoRefreshEnabled(enabled: Boolean)

    private class Instance : FirebaseAppCheck() {
        @Volatile var factory: AppCheckProviderFactory? = null
        @Volatile var autoRefresh = false

        override fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) {
            this.factory = factory
        }

        override fun setTokenAutoRefreshEnabled(enabled: Boolean) {
            autoRefresh = enabled
        }
    }

    companion object {
        private val instance: FirebaseAppCheck = Instance()

        @JvmStatic
        fun getInstance(): FirebaseAppCheck = instance
    }
}
