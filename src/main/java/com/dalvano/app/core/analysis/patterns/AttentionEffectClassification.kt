/*
 * Four ordered bands into which an attention rate ratio can fall.
 */
package com.dalvano.app.core.analysis.patterns

enum class AttentionEffectClassification {
    Decreased,
    NoDetectableChange,
    ModestIncrease,
    SubstantialIncrease,
}
