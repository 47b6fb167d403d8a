/*
 * Lists the kinds of semantic rule; each constant carries a fixed lowercase storageKey that
 * matches its own name in snake case.
 */
package com.dalvano.app.core.analysis.commonoccurrence

enum class SemanticRuleKind(val storageKey: String) {
    INFLECTIONAL_IDENTITY("inflectional_identity"),
    SYNONYM("synonym"),
    SHARED_ENVIRONMENTAL_PHENOMENON("shared_environmental_phenomenon"),
    DIRECT_PHYSICAL_RELATIONSHIP("direct_physical_relationship"),
    CAUSE_EFFECT_OR_ACTIVITY_OBJECT("cause_effect_or_activity_object"),
    OBJECT_ENVIRONMENT("object_environment"),
    LOCATION_TOPIC("location_topic")
}
