package com.dalvano.app.core.analysis.semantic

enum class Relevance {
    LOW, MEDIUM, HIGH
}
