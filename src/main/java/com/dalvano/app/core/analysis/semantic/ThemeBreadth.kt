package com.dalvano.app.core.analysis.semantic

enum class ThemeBreadth {
    NARROW, MODERATE, BROAD
}
