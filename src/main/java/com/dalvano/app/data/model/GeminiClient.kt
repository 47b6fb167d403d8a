/*
 * Sends one prompt to a generative model; null means no text came back.
 */
package com.dalvano.app.data.model

interface GeminiClient {
    suspend fun generate(prompt: String): String?
}
