/*
 * Produces generated text for a prompt, optionally with a repair instruction.
 */
package com.dalvano.app.data.semantic

interface GeminiStructuredClient {
    suspend fun generate(
        prompt: String,
        repairInstruction: String?,
    ): String?
}
