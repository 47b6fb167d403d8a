/*
 * Builds and holds the app's object graph: the Room database, the entry, billing, entitlement and
 * preference repositories, the cloud consent gate, and the semantic, spotlight, common-occurrence,
 * patterns and deep-scan analysis pipelines. Almost every member is a lazy property, so reading
 * one consumer creates only its own chain of dependencies; reading deepScanCoordinator, for
 * example, builds the database, the entry repository, the semantic and patterns repositories and
 * the deep-scan provider. The clock, zone, locale and dispatcher come from the constructor and are
 * handed to each component that uses them. Several getters expose one implementation under two
 * interfaces, so both views share one instance and its state.
 */
package com.dalvano.app.di

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.room.Room

import com.dalvano.app.core.analysis.ProviderBackedSynchronicityAnalyzer
import com.dalvano.app.core.analysis.SynchronicityAnalyzer
import com.dalvano.app.core.analysis.commonoccurrence.CommonOccurrenceAnalysisRepository
import com.dalvano.app.core.analysis.commonoccurrence.CommonOccurrenceAnalyzer
import com.dalvano.app.core.analysis.commonoccurrence.CommonOccurrenceConfig
import com.dalvano.app.core.analysis.commonoccurrence.CommonOccurrenceExplanation
import com.dalvano.app.core.analysis.commonoccurrence.ComponentScore
import com.dalvano.app.core.analysis.commonoccurrence.OpportunityAnalyzer
import com.dalvano.app.core.analysis.commonoccurrence.SemanticClassifier
import com.dalvano.app.core.analysis.commonoccurrence.SemanticDependenceAnalyzer
import com.dalvano.app.core.analysis.commonoccurrence.SourceExposureAnalyzer
import com.dalvano.app.core.analysis.commonoccurrence.WordCommonnessAnalyzer
import com.dalvano.app.core.analysis.commonoccurrence.WordFrequencyLexicon
import com.dalvano.app.core.analysis.deepscan.DeepScanCandidateEngine
import com.dalvano.app.core.analysis.deepscan.DeepScanProvider
import com.dalvano.app.core.analysis.deepscan.DeepScanReportAssembler
import com.dalvano.app.core.analysis.deepscan.DeepScanRepository
import com.dalvano.app.core.analysis.patterns.PatternsAnalysisEngine
import com.dalvano.app.core.analysis.patterns.PatternsAnalysisPolicy
import com.dalvano.app.core.analysis.patterns.PatternsAnalysisRepository
import com.dalvano.app.core.analysis.semantic.SemanticAnalysisProvider
import com.dalvano.app.core.analysis.spotlight.DataSpotlightProvider
import com.dalvano.app.core.billing.AnalysisProductCatalog
import com.dalvano.app.core.billing.BillingRepository
import com.dalvano.app.core.billing.EntitlementRepository
import com.dalvano.app.core.inkblot.InkblotSettingsRepository
import com.dalvano.app.core.privacy.CloudConsentGate
import com.dalvano.app.core.privacy.CloudConsentRepository
import com.dalvano.app.core.profile.ProfileRepository
import com.dalvano.app.core.validation.EntryDraftFactory
import com.dalvano.app.core.validation.EntryValidator
import com.dalvano.app.data.analysis.CommonOccurrenceReanalysisCoordinator
import com.dalvano.app.data.analysis.RoomCommonOccurrenceAnalysisRepository
import com.dalvano.app.data.analysis.RoomPatternsAnalysisRepository
import com.dalvano.app.data.archive.AndroidEntryArchiveManager
import com.dalvano.app.data.archive.EntryArchiveCodec
import com.dalvano.app.data.archive.EntryArchiveManager
import com.dalvano.app.data.archive.EntryArchiveRepository
import com.dalvano.app.data.billing.BillingFlowLauncher
import com.dalvano.app.data.billing.GooglePlayBillingRepository
import com.dalvano.app.data.billing.PlayBillingClientGateway
import com.dalvano.app.data.billing.PurchaseProcessor
import com.dalvano.app.data.billing.RoomEntitlementRepository
import com.dalvano.app.data.deepscan.DeepScanCoordinator
import com.dalvano.app.data.deepscan.FirebaseDeepScanProviderFactory
import com.dalvano.app.data.deepscan.RoomDeepScanRepository
import com.dalvano.app.data.local.SyncPointDatabase
import com.dalvano.app.data.model.createGeminiSemanticClassifier
import com.dalvano.app.data.preferences.SharedPreferencesInkblotSettingsRepository
import com.dalvano.app.data.preferences.SharedPreferencesProfileRepository
import com.dalvano.app.data.privacy.SharedPreferencesCloudConsentRepository
import com.dalvano.app.data.repository.EntryRepository
import com.dalvano.app.data.repository.RoomEntryRepository
import com.dalvano.app.data.semantic.FirebaseGeminiProviderFactory
import com.dalvano.app.data.semantic.RoomSemanticAnalysisRepository
import com.dalvano.app.data.semantic.SemanticAnalysisCoordinator
import com.dalvano.app.data.spotlight.FirebaseDataSpotlightProviderFactory
import com.dalvano.app.data.spotlight.RoomDataSpotlightRepository

import java.time.Clock
import java.time.ZoneId
import java.util.Locale

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate

/**
 * Constructor defaults give production time, zone, locale and a Default dispatcher;
 * cloudAnalysisAvailable is passed as configured to each of the four cloud-backed factories below.
 */
class AppContainer(
    context: Context,
    val clock: Clock = Clock.systemUTC(),
    val currentZoneProvider: () -> ZoneId = { ZoneId.systemDefault() },
    val localeProvider: () -> Locale = { Locale.getDefault() },
    val analysisDispatcher: CoroutineDispatcher = Dispatchers.Default,
    cloudAnalysisAvailable: Boolean = true
) {
    // Only the application context is kept, so the container never holds a shorter-lived context
    // such as an Activity alive.
    private val applicationContext = context.applicationContext

    val validator: EntryValidator by lazy { EntryValidator() }

    // Drafts take their timestamp from the injected clock and their zone from the provider, read
    // at draft time rather than once here.
    val entryDraftFactory: EntryDraftFactory by lazy {
        EntryDraftFactory(
            clock = clock,
            currentZoneProvider = currentZoneProvider
        )
    }

    // The migration chain runs from version 1 to 10 with no gap; a database on the device at a
    // version this chain can't bring to the current schema makes Room fail on open, because no
    // destructive fallback is set.
    val database: SyncPointDatabase by lazy {
        Room.databaseBuilder(
            applicationContext,
            SyncPointDatabase::class.java,
            DATABASE_NAME
        )
            .addMigrations(SyncPointDatabase.MIGRATION_1_2)
            .addMigrations(SyncPointDatabase.MIGRATION_2_3)
            .addMigrations(SyncPointDatabase.MIGRATION_3_4)
            .addMigrations(SyncPointDatabase.MIGRATION_4_5)
            .addMigrations(SyncPointDatabase.MIGRATION_5_6)
            .addMigrations(SyncPointDatabase.MIGRATION_6_7)
            .addMigrations(SyncPointDatabase.MIGRATION_7_8)
            .addMigrations(SyncPointDatabase.MIGRATION_8_9)
            .addMigrations(SyncPointDatabase.MIGRATION_9_10)
            .build()
    }

    // One RoomEntryRepository backs both entryRepository and entryArchiveRepository, so archive
    // imports and normal reads and writes go through the same instance.
    private val roomEntryRepository: RoomEntryRepository by lazy {
        RoomEntryRepository(
            database = database,
            validator = validator,
            clock = clock
        )
    }

    // Getter, not a stored field: each read returns the same lazy instance above.
    val entryRepository: EntryRepository
        get() = roomEntryRepository

    val entryArchiveRepository: EntryArchiveRepository
        get() = roomEntryRepository

    // Archive timestamps and zones use the same clock and zone provider as drafts; a fresh codec
    // is created once with the manager.
    val entryArchiveManager: EntryArchiveManager by lazy {
        AndroidEntryArchiveManager(
            contentResolver = applicationContext.contentResolver,
            archiveRepository = entryArchiveRepository,
            codec = EntryArchiveCodec(),
            clock = clock,
            currentZoneProvider = currentZoneProvider
        )
    }

    // The gateway gets the application context and the repository only handles products in
    // AnalysisProductCatalog.supported.
    private val googlePlayBillingRepository: GooglePlayBillingRepository by lazy {
        GooglePlayBillingRepository(
            gateway = PlayBillingClientGateway(applicationContext),
            supportedProducts = AnalysisProductCatalog.supported
        )
    }

    // billingRepository and billingFlowLauncher are two views of the same
    // GooglePlayBillingRepository, so a launched purchase flow and purchase queries see one
    // billing client.
    val billingRepository: BillingRepository
        get() = googlePlayBillingRepository

    val billingFlowLauncher: BillingFlowLauncher
        get() = googlePlayBillingRepository

    val entitlementRepository: EntitlementRepository by lazy {
        RoomEntitlementRepository(
            database = database,
            clock = clock
        )
    }

    val deepScanRepository: DeepScanRepository by lazy {
        RoomDeepScanRepository(database, clock)
    }

    // Links billing results to the Room-stored entitlements; its work runs on the analysis
    // dispatcher.
    val purchaseProcessor: PurchaseProcessor by lazy {
        PurchaseProcessor(
            billingRepository = billingRepository,
            entitlementRepository = entitlementRepository,
            computationDispatcher = analysisDispatcher
        )
    }

    // One preferences file is shared by the consent, profile and inkblot repositories, so their
    // keys must not collide.
    private val appPreferences: SharedPreferences by lazy {
        applicationContext.getSharedPreferences(APP_PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    val cloudConsentRepository: CloudConsentRepository by lazy {
        SharedPreferencesCloudConsentRepository(appPreferences)
    }

    // The gate is built from the consent repository's state once; the semantic, spotlight,
    // classifier and deep-scan factories all receive this same gate.
    val cloudConsentGate: CloudConsentGate by lazy {
        CloudConsentGate(cloudConsentRepository.state)
    }

    val semanticAnalysisProvider: SemanticAnalysisProvider by lazy {
        FirebaseGeminiProviderFactory.create(
            context = applicationContext,
            cloudConsentGate = cloudConsentGate,
            configured = cloudAnalysisAvailable
        )
    }
    // Any failure opening or parsing the frequency asset yields null instead of an exception;
    // since lazy caches the result, a null is not retried for the container's lifetime.
    private val wordCommonnessAnalyzer: WordCommonnessAnalyzer? by lazy {
        runCatching {
            val input = applicationContext.assets.open(COMMON_OCCURRENCE_FREQUENCY_ASSET)
            WordCommonnessAnalyzer(WordFrequencyLexicon.fromAsset(input))
        }.getOrNull()
    }

    // When the commonness analyzer is null the provider lambda returns null for every text, so
    // semantic analysis runs without a commonness value.
    val semanticAnalysisRepository: RoomSemanticAnalysisRepository by lazy {
        RoomSemanticAnalysisRepository(
            entryRepository = entryRepository,
            dao = database.semanticAnalysisDao(),
            provider = semanticAnalysisProvider,
            wordCommonnessProvider = { text ->
                wordCommonnessAnalyzer?.analyze(text)?.value
            },
            clock = clock,
            computationDispatcher = analysisDispatcher
        )
    }

    // The coordinator watches every entry meant for analysis; failures reported through
    // onWorkFailure are only logged under the semantic analysis tag.
    val semanticAnalysisCoordinator: SemanticAnalysisCoordinator by lazy {
        SemanticAnalysisCoordinator(
            repository = semanticAnalysisRepository,
            entries = entryRepository.observeAllForAnalysis(),
            computationDispatcher = analysisDispatcher,
            onWorkFailure = { error ->
                Log.e(SEMANTIC_ANALYSIS_TAG, "Semantic analysis work failed", error)
            }
        )
    }

    val dataSpotlightProvider: DataSpotlightProvider by lazy {
        FirebaseDataSpotlightProviderFactory.create(
            context = applicationContext,
            cloudConsentGate = cloudConsentGate,
            configured = cloudAnalysisAvailable
        )
    }

    // Spotlight results depend on stored semantic analyses, so this repository shares the semantic
    // repository instance instead of building its own.
    val dataSpotlightRepository: RoomDataSpotlightRepository by lazy {
        RoomDataSpotlightRepository(
            entryRepository = entryRepository,
            semanticAnalysisRepository = semanticAnalysisRepository,
            dao = database.dataSpotlightDao(),
            provider = dataSpotlightProvider,
            clock = clock,
            computationDispatcher = analysisDispatcher
        )
    }

    // Eager, unlike its neighbours, so it exists before any lazy property below reads it.
    val commonOccurrenceConfig = CommonOccurrenceConfig.production

    // Shared by the analyzer and the analysis repository so both use the
    // same config for source-exposure decisions.
    private val commonOccurrenceSourceExposureAnalyzer: SourceExposureAnalyzer by lazy {
        SourceExposureAnalyzer(commonOccurrenceConfig)
    }

    // Created once and shared by the analyzer and the repository, as the source-exposure analyzer
    // is.
    private val semanticClassifier: SemanticClassifier by lazy {
        createGeminiSemanticClassifier(
            configured = cloudAnalysisAvailable,
            cloudConsentGate = cloudConsentGate
        )
    }

    // Without a word frequency lexicon the commonness component falls back to
    // ComponentScore.unavailable for every entry; the opportunity and semantic-dependence
    // analyzers are created once here and only their analyze functions are kept.
    val commonOccurrenceAnalyzer: CommonOccurrenceAnalyzer by lazy {
        CommonOccurrenceAnalyzer(
            config = commonOccurrenceConfig,
            wordCommonness = wordCommonnessAnalyzer?.let { analyzer ->
                { entry -> analyzer.analyze(entry) }
            } ?: { ComponentScore.unavailable },
            opportunity = OpportunityAnalyzer(commonOccurrenceConfig)::analyze,
            semanticDependence = SemanticDependenceAnalyzer(commonOccurrenceConfig)::analyze,
            sourceExposure = commonOccurrenceSourceExposureAnalyzer::analyze,
            explanation =
                CommonOccurrenceExplanation(
                    maximumLength = commonOccurrenceConfig.maximumExplanationLength
                ),
            semanticClassifier = semanticClassifier,
            clock = clock
        )
    }

    // analyzerProvider defers building the analyzer, and with it the classifier and lexicon, until
    // the repository first asks for one.
    val commonOccurrenceAnalysisRepository: CommonOccurrenceAnalysisRepository by lazy {
        RoomCommonOccurrenceAnalysisRepository(
            entryRepository = entryRepository,
            dao = database.commonOccurrenceAnalysisDao(),
            analyzerProvider = { commonOccurrenceAnalyzer },
            config = commonOccurrenceConfig,
            sourceExposureAnalyzer = commonOccurrenceSourceExposureAnalyzer,
            semanticClassifier = semanticClassifier
        )
    }

    val commonOccurrenceReanalysisCoordinator: CommonOccurrenceReanalysisCoordinator by lazy {
        // The cast is needed to reach invalidations; it holds because the lazy above builds a
        // RoomCommonOccurrenceAnalysisRepository and would throw ClassCastException if that
        // construction changed.
        val repository = commonOccurrenceAnalysisRepository as RoomCommonOccurrenceAnalysisRepository
        CommonOccurrenceReanalysisCoordinator(
            repository = repository,
            invalidations = repository.invalidations,
            computationDispatcher = analysisDispatcher
        )
    }

    // Shares the single preferences file with consent and inkblot settings.
    val profileRepository: ProfileRepository by lazy {
        SharedPreferencesProfileRepository(appPreferences)
    }

    val inkblotSettingsRepository: InkblotSettingsRepository by lazy {
        SharedPreferencesInkblotSettingsRepository(appPreferences)
    }

    // Uses the zone and locale providers, so a change of system zone or locale is seen on the next
    // call rather than frozen at creation.
    val analyzer: SynchronicityAnalyzer by lazy {
        ProviderBackedSynchronicityAnalyzer(
            clock = clock,
            currentZoneProvider = currentZoneProvider,
            localeProvider = localeProvider,
            computationDispatcher = analysisDispatcher
        )
    }

    // One policy instance is given to both the engine and the repository so checkpoints and
    // analysis agree on the same rules.
    val patternsAnalysisPolicy: PatternsAnalysisPolicy by lazy { PatternsAnalysisPolicy.production }

    val patternsAnalysisEngine: PatternsAnalysisEngine by lazy {
        PatternsAnalysisEngine(
            clock = clock,
            analysisZoneProvider = currentZoneProvider,
            policy = patternsAnalysisPolicy,
            dispatcher = analysisDispatcher
        )
    }

    // This lazy reads calendarChanges, declared further down; that works because lazy bodies run
    // after construction, but making this property eager would see calendarChanges still null.
    val patternsAnalysisRepository: PatternsAnalysisRepository by lazy {
        RoomPatternsAnalysisRepository(
            entryRepository = entryRepository,
            checkpointDao = database.analysisCheckpointDao(),
            policy = patternsAnalysisPolicy,
            clock = clock,
            currentZoneProvider = currentZoneProvider,
            calendarChanges = calendarChanges,
            commonOccurrenceWeights = commonOccurrenceAnalysisRepository.observeCandidateWeights(),
            computationDispatcher = analysisDispatcher,
            analyze = patternsAnalysisEngine::analyze
        )
    }

    // Alias of deepScanRepository: both names return the same instance.
    val analysisReportRepository: DeepScanRepository
        get() = deepScanRepository

    val deepScanProvider: DeepScanProvider by lazy {
        FirebaseDeepScanProviderFactory.create(
            context = applicationContext,
            cloudConsentGate = cloudConsentGate,
            configured = cloudAnalysisAvailable
        )
    }

    // The candidate engine and report assembler are created once for this coordinator; it reads
    // entries, semantic results and patterns and stores reports in the deep-scan repository.
    val deepScanCoordinator: DeepScanCoordinator by lazy {
        DeepScanCoordinator(
            entryRepository = entryRepository,
            semanticRepository = semanticAnalysisRepository,
            patternsRepository = patternsAnalysisRepository,
            deepScanRepository = deepScanRepository,
            candidateEngine = DeepScanCandidateEngine(),
            provider = deepScanProvider,
            reportAssembler = DeepScanReportAssembler(),
            computationDispatcher = analysisDispatcher
        )
    }

    // Cold flow: each collector registers its own receiver when it starts collecting, and
    // awaitClose unregisters it when collection is cancelled, so no receiver stays registered
    // without a collector.
    val calendarChanges: Flow<Unit> = callbackFlow {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Only the fact of a change is sent; the intent is ignored, and trySend never
                // suspends inside onReceive.
                trySend(Unit)
            }
        }
        // Date, locale, time and timezone changes can each move local day boundaries or
        // formatting, so any of them signals a recalculation.
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_DATE_CHANGED)
            addAction(Intent.ACTION_LOCALE_CHANGED)
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        }
        // These actions are system broadcasts, which a non-exported receiver still gets, while
        // other apps can't send to it.
        ContextCompat.registerReceiver(
            applicationContext,
            receiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        awaitClose { applicationContext.unregisterReceiver(receiver) }
    }.conflate()

    private companion object {
        // Renaming this or DATABASE_NAME makes the app open a fresh empty file and leaves existing
        // data behind.
        const val APP_PREFERENCES_NAME = "syncpoint_profile"
        const val DATABASE_NAME = "syncpoint.db"
        // If this asset is missing, wordCommonnessAnalyzer is null and commonness scoring is
        // unavailable.
        const val COMMON_OCCURRENCE_FREQUENCY_ASSET =
            "common_occurrence/english_word_frequencies_100k.tsv"
        const val SEMANTIC_ANALYSIS_TAG = "SemanticAnalysis"
    }
}
