/*
 * Three density options for entry cards, with ordinals in declaration order.
 */
package com.dalvano.app.core.ui

enum class EntryCardDensity {
    Summary,
    Timeline,
    Highlight
}
