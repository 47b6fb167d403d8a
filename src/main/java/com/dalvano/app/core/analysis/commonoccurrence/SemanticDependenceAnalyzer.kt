/*
 * Scores how closely a trigger text and a matching text are related in meaning, returning a
 * ComponentScore with the chosen rule kind, the raw relationship and context-fit values, activity
 * opportunities and explanatory term pairs. Both texts first pass through positiveTokens, which
 * drops negated words and marks clause breaks with "|". The results are then compared against a
 * fixed vocabulary of semantic groups, edges between groups and word-level lookup candidates. The
 * strongest applicable rule is turned into a number by the injected configuration, and a separate
 * context fit drawn from location, description and source words can raise it. All vocabulary lives
 * in the companion object and is shared by every instance.
 */
package com.dalvano.app.core.analysis.commonoccurrence

import java.text.Normalizer

/**
 * The config is read only for per-rule scores and for the inflectional score applied to partial
 * overlap.
 */
class SemanticDependenceAnalyzer(private val config: CommonOccurrenceConfig = CommonOccurrenceConfig.production) {
    fun analyze(triggerText: String, matchingText: String, context: SemanticContext = SemanticContext()): SemanticDependenceResult {
        // Tokenizing happens before the blank check, so non-blank text that is fully negated still
        // continues and simply yields fewer words.
        val trigger = positiveTokens(triggerText)
        val matching = positiveTokens(matchingText)
        // Phrases keep the "|" markers, so containsWholePhrase cannot match a multi-word term
        // across a clause break or a dropped negated word.
        val triggerPhrase = trigger.joinToString(" ") { it.normalized }
        val matchingPhrase = matching.joinToString(" ") { it.normalized }
        // Only truly blank input is reported as unavailable, with zero relationship and context
        // fit and no opportunities.
        if (triggerText.isBlank() || matchingText.isBlank()) return SemanticDependenceResult(ComponentScore.unavailable, null, 0.0, 0.0, emptySet())
        val triggerGroups = groups.filter { it.matches(triggerPhrase) }.toSet()
        val matchingGroups = groups.filter { it.matches(matchingPhrase) }.toSet()
        // One token per normalized form is kept, so repeated words count once in coverage.
        val triggerTerms = trigger.filter { CommonOccurrenceText.contentTokens(it.normalized).isNotEmpty() }.distinctBy { it.normalized }
        val matchingTerms = matching.filter { CommonOccurrenceText.contentTokens(it.normalized).isNotEmpty() }.distinctBy { it.normalized }
        // Each trigger term pairs with the first matching term that shares any lookup candidate
        // with it, and several trigger terms may pair with the same matching term.
        val pairs = triggerTerms.mapNotNull { triggerTerm ->
            val candidates = CommonOccurrenceText.lookupCandidates(triggerTerm.normalized).toSet()
            val match = matchingTerms.firstOrNull { candidate -> CommonOccurrenceText.lookupCandidates(candidate.normalized).any { it in candidates } }
            match?.let { SemanticTermMatch(triggerTerm.literal, it.literal) }
        }
        val matchedRightCount = pairs.map { it.matchingTerm }.distinct().size
        // Coverage is matched terms on both sides over all terms. Example: 2 trigger terms paired
        // to 2 distinct matching terms out of 3 give (2 + 2) / (2 + 3) = 0.8.
        val coverage = if (triggerTerms.isEmpty() || matchingTerms.isEmpty()) 0.0 else (pairs.size + matchedRightCount).toDouble() / (triggerTerms.size + matchingTerms.size)
        // Candidate rules come from three sources: the within-group rule of each group hit on both
        // sides, every edge joining the two sides in either direction, and inflectional identity
        // once coverage reaches 0.60.
        val rules = buildList { triggerGroups.intersect(matchingGroups).forEach { add(it.withinRule) }; edges.forEach { if (it.matches(triggerGroups, matchingGroups)) add(it.rule) }; if (coverage >= MINIMUM_IDENTITY_COVERAGE) add(SemanticRuleKind.INFLECTIONAL_IDENTITY) }
        // maxByOrNull keeps the first rule among equal scores, so the order in which rules were
        // added breaks ties.
        val selected = rules.maxByOrNull(::ruleScore)
        // Without a rule, lexical overlap alone stays below 0.5.
        val relationship = selected?.let(::ruleScore) ?: (config.inflectionalIdentityScore * coverage).coerceAtMost(0.49)
        val contextFit = calculateContextFit(triggerPhrase, matchingPhrase, context)
        // Context fit can only raise the score, never lower it.
        val score = maxOf(relationship, contextFit)
        // Confidence is 1.0 for a rule found between texts of at most two terms each, 0.85 for a
        // rule with longer texts, 0.90 when only context fit applies, and 0.50 otherwise.
        val confidence = if (selected != null && triggerTerms.size <= 2 && matchingTerms.size <= 2) 1.0 else if (selected != null) 0.85 else if (contextFit > 0.0) 0.90 else 0.50
        // The linked set keeps first-seen order, with trigger groups before matching groups, and
        // drops duplicates.
        val opportunities = (triggerGroups + matchingGroups).mapNotNullTo(linkedSetOf()) { it.activityOpportunity }
        // With no rule, or with identity backed by enough coverage, the explanation is the term
        // pairs. Otherwise it is the literal words of the first trigger and matching groups that
        // produced the selected rule, either as one shared group or through an edge. It is empty
        // if either literal is not found.
        val explained = if (selected == null || selected == SemanticRuleKind.INFLECTIONAL_IDENTITY && coverage >= MINIMUM_IDENTITY_COVERAGE) pairs else triggerGroups.firstNotNullOfOrNull { triggerGroup -> matchingGroups.firstOrNull { triggerGroup == it && triggerGroup.withinRule == selected || edges.any { edge -> edge.rule == selected && edge.matches(setOf(triggerGroup), setOf(it)) } }?.let { triggerGroup to it } }?.let { (left, right) ->
            left.matchedLiteral(trigger)?.let { triggerLiteral -> right.matchedLiteral(matching)?.let { matchingLiteral -> listOf(SemanticTermMatch(triggerLiteral, matchingLiteral)) } } ?: emptyList()
        } ?: emptyList()
        return SemanticDependenceResult(ComponentScore(score, confidence), selected, relationship, contextFit, opportunities, explained)
    }

    /**
     * Returns the same configured value that analyze uses for a selected rule.
     */
    fun scoreFor(rule: SemanticRuleKind): Double = ruleScore(rule)
    /**
     * The when has no else branch, so adding a rule kind fails to compile until it is given a
     * score here.
     */
    private fun ruleScore(rule: SemanticRuleKind): Double = when (rule) {
        SemanticRuleKind.INFLECTIONAL_IDENTITY -> config.inflectionalIdentityScore
        SemanticRuleKind.SYNONYM -> config.synonymScore
        SemanticRuleKind.SHARED_ENVIRONMENTAL_PHENOMENON -> config.sharedEnvironmentalPhenomenonScore
        SemanticRuleKind.DIRECT_PHYSICAL_RELATIONSHIP -> config.directPhysicalRelationshipScore
        SemanticRuleKind.CAUSE_EFFECT_OR_ACTIVITY_OBJECT -> config.causeEffectOrActivityObjectScore
        SemanticRuleKind.OBJECT_ENVIRONMENT -> config.objectEnvironmentScore
        SemanticRuleKind.LOCATION_TOPIC -> config.locationTopicScore
    }

    private fun calculateContextFit(trigger: String, matching: String, context: SemanticContext): Double {
        // Event words from both sides are searched together, so a mapping fires when either text
        // holds one of its subject terms.
        val events = "$trigger $matching"
        // Null context fields are skipped, and the surrounding text also goes through
        // positiveTokens, so "not in the kitchen" contributes no words.
        val surrounding = listOfNotNull(context.location, context.description, context.source?.customSource, context.source?.source?.storageKey)
            .joinToString(" ").let { text -> positiveTokens(text).joinToString(" ") { token -> token.normalized } }
        // The best mapping wins, and a mapping scores only when an event term and a context term
        // both appear as whole phrases. Example: trigger "engine noise" with location "auto shop"
        // gives 0.95.
        return contextMappings.maxOfOrNull { (eventTerms, contextTerms, score) ->
            val eventMatched = eventTerms.any { events.containsWholePhrase(it) }
            if (eventMatched && contextTerms.any { surrounding.containsWholePhrase(it) }) score else 0.0
        } ?: 0.0
    }

    private data class ContextMapping(val subjectTerms: Set<String>, val contextTerms: Set<String>, val fit: Double)
    /**
     * An edge is undirected: it holds when its two groups sit on opposite sides in either order.
     */
    private data class SemanticEdge(val leftGroup: String, val rightGroup: String, val rule: SemanticRuleKind) {
        fun matches(triggerGroups: Set<SemanticGroup>, matchingGroups: Set<SemanticGroup>): Boolean {
            val left = triggerGroups.mapTo(HashSet()) { it.id }; val right = matchingGroups.mapTo(HashSet()) { it.id }
            return left.contains(leftGroup) && right.contains(rightGroup) || left.contains(rightGroup) && right.contains(leftGroup)
        }
    }

    /**
     * withinRule applies when both texts hit this same group, and a non-null activityOpportunity
     * is reported whenever either text hits it.
     */
    private data class SemanticGroup(val id: String, val terms: Set<String>, val withinRule: SemanticRuleKind, val activityOpportunity: ActivityOpportunity? = null) {
        // "cold" inside idioms such as "cold call" does not count as temperature.
        fun matches(text: String): Boolean = terms.any { text.containsWholePhrase(it) } && (id != "cold" || COLD_IDIOMS.none { text.containsWholePhrase(it) })
        /**
         * Terms are tried in alphabetical order, and the first whose words appear consecutively
         * among the normalized tokens is returned in its original spelling. Example: "Sun beam"
         * matches "sun beam" before "sunbeam" and returns "Sun beam".
         */
        fun matchedLiteral(tokens: List<SemanticToken>): String? = terms.sorted().firstNotNullOfOrNull { term ->
            val words = term.split(' ')
            tokens.windowed(words.size).firstOrNull { window -> window.map { it.normalized } == words }?.joinToString(" ") { it.literal }
        }
    }

    private companion object {
        /**
         * Coverage at or above this adds the identity rule and lets the explanation fall back to
         * term pairs.
         */
        const val MINIMUM_IDENTITY_COVERAGE = 0.60
        val COLD_IDIOMS = setOf("cold email", "cold call", "cold case")
        /**
         * A token is either a run of letters, marks or digits with optional straight or curly
         * apostrophe suffixes, or a single clause-ending punctuation mark.
         */
        val SEMANTIC_TOKEN = Regex("[\\p{L}\\p{M}\\p{N}]+(?:['’][\\p{L}\\p{M}]+)*|[.!?;,:]")
        val NEGATORS = setOf("no", "not", "never", "without", "neither", "nor")
        val CLAUSE_RESETS = setOf("but", "however", "although", "yet")

        // Drops tokens that follow a negator until the clause ends; clause boundaries and negators become "|" markers.
        fun positiveTokens(text: String): List<SemanticToken> {
            var negated = false
            // Punctuation normalizes to an empty string, which is why the boundary branch tests
            // the literal instead.
            val tokens = SEMANTIC_TOKEN.findAll(text).map { SemanticToken(it.value, normalizedPhrase(it.value).replace(" ", "")) }.toList()
            return buildList {
                tokens.forEachIndexed { index, token ->
                    when {
                        // A reset word such as "but" ends negation, and only a "|" marker is kept
                        // in its place.
                        token.literal in listOf(".", "!", "?", ";", ",", ":") || token.normalized in CLAUSE_RESETS -> {
                            negated = false
                            add(SemanticToken("", "|"))
                        }
                        // Contractions such as "didn't" also negate, because curly apostrophes
                        // were already made straight.
                        token.normalized in NEGATORS || token.normalized.endsWith("n't") -> {
                            // In "not only" the "not" is dropped without starting negation, so
                            // "not only rain" keeps "rain".
                            if (!(token.normalized == "not" && tokens.getOrNull(index + 1)?.normalized == "only")) {
                                negated = true
                                add(SemanticToken("", "|"))
                            }
                        }
                        // Negated tokens are dropped silently and leave no marker of their own.
                        !negated -> add(token)
                    }
                }
            }
        }

        /**
         * A multi-word term such as "auto shop" matches only as consecutive whole words. Edges
         * refer to groups by id, and the "cold" id is also checked in SemanticGroup.matches.
         */
        val groups = listOf(
            SemanticGroup("breath", setOf("breath", "breathe", "breathing", "breathed", "breathes"), SemanticRuleKind.INFLECTIONAL_IDENTITY, ActivityOpportunity.CONTINUOUS),
            SemanticGroup("sunlight", setOf("sunshine", "sunlight", "sunny", "sunbeam", "sun beam"), SemanticRuleKind.SHARED_ENVIRONMENTAL_PHENOMENON, ActivityOpportunity.REPEATED_ENVIRONMENT),
            SemanticGroup("hunger", setOf("hunger", "hungry"), SemanticRuleKind.INFLECTIONAL_IDENTITY, ActivityOpportunity.FREQUENT),
            SemanticGroup("food", setOf("food", "meal", "eating", "eat", "snack"), SemanticRuleKind.SYNONYM, ActivityOpportunity.FREQUENT),
            SemanticGroup("rain", setOf("rain", "raining", "rainy", "rainfall"), SemanticRuleKind.SHARED_ENVIRONMENTAL_PHENOMENON, ActivityOpportunity.REPEATED_ENVIRONMENT),
            SemanticGroup("umbrella", setOf("umbrella", "umbrellas"), SemanticRuleKind.INFLECTIONAL_IDENTITY), SemanticGroup("engine", setOf("engine", "motor"), SemanticRuleKind.SYNONYM), SemanticGroup("mechanic", setOf("mechanic", "auto shop", "garage"), SemanticRuleKind.LOCATION_TOPIC), SemanticGroup("cold", setOf("cold", "chilly", "freezing"), SemanticRuleKind.SYNONYM), SemanticGroup("heater", setOf("heater", "heating", "furnace"), SemanticRuleKind.SYNONYM), SemanticGroup("tired", setOf("tired", "sleepy", "fatigued"), SemanticRuleKind.SYNONYM), SemanticGroup("bed", setOf("bed", "sleep", "bedroom"), SemanticRuleKind.CAUSE_EFFECT_OR_ACTIVITY_OBJECT), SemanticGroup("car", setOf("car", "auto", "automobile", "vehicle"), SemanticRuleKind.SYNONYM), SemanticGroup("road", setOf("road", "street", "highway"), SemanticRuleKind.SYNONYM), SemanticGroup("doctor", setOf("doctor", "physician"), SemanticRuleKind.SYNONYM), SemanticGroup("hospital", setOf("hospital", "clinic"), SemanticRuleKind.SYNONYM), SemanticGroup("snow", setOf("snow", "snowing", "snowy"), SemanticRuleKind.SHARED_ENVIRONMENTAL_PHENOMENON, ActivityOpportunity.REPEATED_ENVIRONMENT), SemanticGroup("winter_clothing", setOf("winter clothing", "coat", "jacket", "gloves", "scarf"), SemanticRuleKind.OBJECT_ENVIRONMENT))
        /**
         * Example: "hungry" against "meal" hits the hunger and food groups, so this list adds the
         * cause-effect rule.
         */
        val edges = listOf(SemanticEdge("hunger", "food", SemanticRuleKind.CAUSE_EFFECT_OR_ACTIVITY_OBJECT), SemanticEdge("rain", "umbrella", SemanticRuleKind.DIRECT_PHYSICAL_RELATIONSHIP), SemanticEdge("engine", "mechanic", SemanticRuleKind.LOCATION_TOPIC), SemanticEdge("cold", "heater", SemanticRuleKind.CAUSE_EFFECT_OR_ACTIVITY_OBJECT), SemanticEdge("tired", "bed", SemanticRuleKind.CAUSE_EFFECT_OR_ACTIVITY_OBJECT), SemanticEdge("car", "road", SemanticRuleKind.OBJECT_ENVIRONMENT), SemanticEdge("doctor", "hospital", SemanticRuleKind.LOCATION_TOPIC), SemanticEdge("snow", "winter_clothing", SemanticRuleKind.OBJECT_ENVIRONMENT))
        /**
         * In the car mapping, "vehicle" can serve as both an event word and a context word.
         */
        val contextMappings = listOf(ContextMapping(setOf("engine", "motor", "car", "vehicle"), setOf("auto shop", "mechanic", "garage", "vehicle"), 0.95), ContextMapping(setOf("prescription", "medicine", "medication"), setOf("pharmacy", "drugstore"), 0.95), ContextMapping(setOf("food", "meal", "hungry", "hunger"), setOf("kitchen", "restaurant", "hungry", "hunger"), 0.90), ContextMapping(setOf("sunshine", "sunlight", "sunny", "sun beam", "sunbeam"), setOf("sunny", "outdoors", "outside", "window", "daylight"), 0.95))
        fun normalizedPhrase(text: String): String {
            val regex = Regex("[\\p{L}\\p{M}\\p{N}]+(?:'[\\p{L}\\p{M}]+)*")
            // Example: "Auto-Shop!" becomes "auto shop".
            return regex.findAll(Normalizer.normalize(text, Normalizer.Form.NFC).lowercase().replace('’', '\'')).joinToString(" ", transform = MatchResult::value)
        }
        /**
         * Padding with spaces makes matches respect word boundaries, so "rain" is found in "heavy
         * rain" but not in "rainy".
         */
        fun String.containsWholePhrase(phrase: String): Boolean = " $this ".contains(" $phrase ")
    }
}
