package com.dalvano.app.core.analysis.semantic

enum class OrdinalLevel {
    LOW, MEDIUM, HIGH
}
