package com.dalvano.app.core.analysis.semantic

enum class AnalysisConfidence {
    LOW, MEDIUM, HIGH
}
