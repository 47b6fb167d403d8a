package com.example.inkblotengine.engine.internal.render

/**
 * Internal rendering backend marker with a human-readable label for diagnostics.
 */
internal enum class InkblotBackend(val debugLabel: String) {
    Agsl("AGSL"),
    /**
     * Used below Android 13, where AGSL runtime shaders are unavailable.
     */
    Canvas("Canvas fallback"),
}
