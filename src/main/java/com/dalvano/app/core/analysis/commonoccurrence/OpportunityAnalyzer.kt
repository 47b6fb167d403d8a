/*
 * Maps a source context, a time gap and activity signals to one opportunity score with a
 * confidence. analyze turns each input into an optional number from config values or fixed tables
 * and drops inputs that map to null. It then combines the numbers that remain. The custom-source
 * lookup and normalizedSourceIdentity both use normalizedCustomSource, so they treat free text the
 * same way.
 */
package com.dalvano.app.core.analysis.commonoccurrence

import com.dalvano.app.core.model.SynchronicitySource
import com.dalvano.app.core.model.TimeGap
import com.dalvano.app.core.model.TimeGapCategory
import java.time.Duration
import kotlin.math.ln1p

/** Estimates presence as the union of independent opportunity signals rather than an average. */
class OpportunityAnalyzer(
    private val config: CommonOccurrenceConfig = CommonOccurrenceConfig.production,
) {
    fun analyze(
        source: SourceContext?,
        timeGap: TimeGap?,
        activitySignals: List<ActivityOpportunity> = emptyList(),
    ): ComponentScore {
        val signals = buildList {
            source?.sourceSignal()?.let(::add)
            timeGap?.let(::timeSignal)?.let(::add)
            if (activitySignals.isNotEmpty()) {
                // Only the strongest activity counts, so several activities never add to each
                // other.
                add(activitySignals.maxOf(::activitySignal))
            }
        }
        // With no usable signal at all, the result is unavailable rather than a zero score.
        if (signals.isEmpty()) return ComponentScore.unavailable
        val opportunity = if (signals.size == 1) {
            signals.single()
        } else {
            // Example: signals 0.5 and 0.4 give 1 - (0.5 × 0.6) = 0.7, which is higher than either
            // signal alone.
            1.0 - signals.fold(1.0) { remaining, signal -> remaining * (1.0 - signal) }
        }
        // A single signal caps confidence at 0.7, and two or more signals give full confidence.
        val confidence = if (signals.size == 1) {
            SINGLE_SIGNAL_CONFIDENCE
        } else {
            1.0
        }
        return ComponentScore(opportunity, confidence)
    }

    private fun SourceContext.sourceSignal(): Double? =
        when (source) {
            SynchronicitySource.Internet -> config.internetSourceOpportunity
            SynchronicitySource.Tv,
            SynchronicitySource.Radio,
            -> config.broadcastSourceOpportunity
            SynchronicitySource.Music -> config.musicSourceOpportunity
            SynchronicitySource.PhysicalWorld -> config.physicalWorldSourceOpportunity
            SynchronicitySource.Conversation -> config.conversationSourceOpportunity
            SynchronicitySource.Book -> config.bookSourceOpportunity
            SynchronicitySource.Thought -> config.thoughtSourceOpportunity
            // Custom text is matched after normalization, so "Social-Media" matches "social
            // media". Unknown or missing text yields null, and the source then adds no signal.
            SynchronicitySource.Other -> when (normalizedCustomSource(customSource)) {
                "physical world" -> config.physicalWorldSourceOpportunity
                "home", "work", "outdoors", "vehicle", "store" ->
                    config.physicalWorldSourceOpportunity
                "internal thought" -> config.thoughtSourceOpportunity
                "thought" -> config.thoughtSourceOpportunity
                "dream" -> config.dreamSourceOpportunity
                "social media" -> config.internetSourceOpportunity
                "web" -> config.internetSourceOpportunity
                "internet" -> config.internetSourceOpportunity
                else -> null
            }
        }

    /**
     * An unspecified gap returns null, so it is left out of the combination.
     */
    private fun timeSignal(timeGap: TimeGap): Double? =
        when (timeGap.category) {
            TimeGapCategory.Unspecified -> null
            TimeGapCategory.SameMoment -> 0.05
            TimeGapCategory.UnderOneSecond -> 0.1
            TimeGapCategory.OneToFiveSeconds -> 0.15
            TimeGapCategory.FiveToThirtySeconds -> 0.25
            TimeGapCategory.ThirtySecondsToTwoMinutes -> 0.35
            TimeGapCategory.SeveralMinutes -> 0.5
            // Custom gaps are log-scaled against one week, so 60 s gives ln(61)/ln(604801) ≈ 0.31.
            // A week or more clamps to 1.0, and zero or negative durations give null.
            TimeGapCategory.Custom -> timeGap.customDuration
                ?.takeIf { it > Duration.ZERO && !it.isNegative }
                ?.let { duration ->
                    val seconds = duration.seconds +
                        duration.nano / NANOS_PER_SECOND
                    (ln1p(seconds) / ln1p(MAXIMUM_CUSTOM_WINDOW_SECONDS))
                        .coerceIn(0.0, 1.0)
                }
        }

    private fun activitySignal(activity: ActivityOpportunity): Double =
        when (activity) {
            ActivityOpportunity.CONTINUOUS -> config.continuousActivityOpportunity
            ActivityOpportunity.FREQUENT -> config.frequentActivityOpportunity
            ActivityOpportunity.REPEATED_ENVIRONMENT ->
                config.repeatedEnvironmentOpportunity
        }

    private companion object {
        const val SINGLE_SIGNAL_CONFIDENCE = 0.7
        const val MAXIMUM_CUSTOM_WINDOW_SECONDS = 7.0 * 24.0 * 60.0 * 60.0
        const val NANOS_PER_SECOND = 1_000_000_000.0
    }
}

/**
 * Built-in sources are identified by storageKey. Other is identified by its normalized custom
 * text, which may be null.
 */
internal fun normalizedSourceIdentity(context: SourceContext): String? =
    when (context.source) {
        SynchronicitySource.Other -> normalizedCustomSource(context.customSource)
        else -> context.source.storageKey
    }

/**
 * Keeps only runs of lowercase letters and digits, joined by single spaces, so " Home / Work! "
 * becomes "home work". Text with none of these characters returns null.
 */
internal fun normalizedCustomSource(value: String?): String? =
    value
        ?.lowercase()
        ?.let { normalized ->
            Regex("[a-z0-9]+")
                .findAll(normalized)
                .joinToString(" ", transform = MatchResult::value)
        }
        ?.takeIf { it.isNotBlank() }
