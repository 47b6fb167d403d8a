/*
 * Categories a failed Gemini request is sorted into.
 */
package com.dalvano.app.data.semantic

enum class GeminiClientFailure {
    Timeout,
    Quota,
    Service
}
