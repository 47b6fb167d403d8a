/*
 * Sets up application-wide services. It initializes cloud analysis (Firebase plus App Check),
 * launches a background legacy-model cleanup, builds the AppContainer and starts the two analysis
 * coordinators. It then tries to start the paid components and keeps the outcome in
 * paidAnalysisStartState. onTerminate uses that recorded state to close only the paid components
 * that started, then the coordinators, and finally the consent gate and maintenance scope.
 * appContainer must be assigned before any starter or closer lambda runs, because each of them
 * reads it.
 */
package com.dalvano.app

import android.app.Application
import android.util.Log
import com.google.firebase.Firebase
import com.google.firebase.initialize
import com.dalvano.app.data.model.createLegacyCommonOccurrenceModelCleanup
import com.dalvano.app.di.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class SyncPointApplication : Application() {
    /**
     * SupervisorJob keeps one failing child from cancelling the whole scope. The IO dispatcher
     * suits the disk-bound cleanup.
     */
    private val maintenanceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * This stays all-false until startPaidAnalysisComponents returns. onTerminate relies on it to
     * decide which paid components to close.
     */
    private var paidAnalysisStartState = PaidAnalysisStartState()
    lateinit var appContainer: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // An Exception from Firebase init or App Check install gives false instead of crashing.
        // The result is handed to AppContainer as cloudAnalysisAvailable.
        val cloudAnalysisAvailable = initializeCloudAnalysis {
            Firebase.initialize(this)
            installFirebaseAppCheck()
        }
        maintenanceScope.launch {
            // A thrown failure and a false return from clean() are both treated as unsuccessful,
            // and both only log a warning.
            val cleanupSucceeded = runCatching {
                createLegacyCommonOccurrenceModelCleanup(this@SyncPointApplication).clean()
            }.getOrDefault(false)

            if (!cleanupSucceeded) {
                Log.w(TAG, "Legacy model cleanup will retry on next launch")
            }
        }

        appContainer = AppContainer(
            context = this,
            cloudAnalysisAvailable = cloudAnalysisAvailable
        )
        // These starts are not wrapped, so an exception here propagates out of onCreate.
        appContainer.commonOccurrenceReanalysisCoordinator.start()
        appContainer.semanticAnalysisCoordinator.start()
        // Because enabled = false, the default state comes back without either starter running, so
        // onTerminate closes neither paid component.
        paidAnalysisStartState = startPaidAnalysisComponents(
            startPurchaseProcessor = {
                appContainer.purchaseProcessor.start()
            },
            startDeepScanCoordinator = {
                appContainer.deepScanCoordinator.start()
            },
            onPurchaseFailure = { failure ->
                Log.w(
                    TAG,
                    "Billing startup unavailable; free features remain active",
                    failure
                )
            },
            onDeepScanFailure = { failure ->
                Log.w(
                    TAG,
                    "Deep Scan startup unavailable; free features remain active",
                    failure
                )
            },
            enabled = false
        )
    }

    override fun onTerminate() {
        // This guard avoids reading an unassigned appContainer. In that case only the maintenance
        // scope is cancelled.
        if (::appContainer.isInitialized) {
            closeApplicationComponents(
                paidState = paidAnalysisStartState,
                closePurchaseProcessor = {
                    appContainer.purchaseProcessor.close()
                },
                closeDeepScanCoordinator = {
                    appContainer.deepScanCoordinator.close()
                },
                closeCommonOccurrenceCoordinator = {
                    appContainer.commonOccurrenceReanalysisCoordinator.close()
                },
                closeSemanticCoordinator = {
                    appContainer.semanticAnalysisCoordinator.close()
                },
                cancelMaintenance = {
                    appContainer.cloudConsentGate.close()
                    maintenanceScope.cancel()
                }
            )
        } else {
            maintenanceScope.cancel()
        }
        super.onTerminate()
    }

    private companion object {
        const val TAG = "SyncPointApplication"
    }
}
