/*
 * Wraps a failed Gemini request, carrying its failure category.
 */
package com.dalvano.app.data.semantic

class GeminiClientException(
    val failure: GeminiClientFailure,
    cause: Throwable? = null
) : Exception("Gemini request failed", cause)
