
/*
 * Installs the App Check debug provider factory on the default FirebaseAppCheck instance and then
 * turns on automatic refresh of its tokens.
 */
package com.dalvano.app

import com.google.firebase.appcheck.AppCheckProviderFactory
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.debug.DebugAppCheckProviderFactory

fun installFirebaseAppCheck() {
    val appCheck = FirebaseAppCheck.getInstance()

    val factory: AppCheckProviderFactory = DebugAppCheckProviderFactory.getInstance()

    appCheck.installAppCheckProviderFactory(factory)
    appCheck.setTokenAutoRefreshEnabled(true)
}
