/*
 * Sends one structured-generation request to a Firebase GenerativeModel and sorts its failures
 * into GeminiClientFailure categories. The file also holds guardedSemanticProvider, which chooses
 * between a configured provider and a fallback provider.
 */
package com.dalvano.app.data.semantic

import com.dalvano.app.core.analysis.semantic.SemanticAnalysisProvider
import com.google.firebase.ai.GenerativeModel
import com.google.firebase.ai.type.FirebaseAIException
import com.google.firebase.ai.type.QuotaExceededException
import com.google.firebase.ai.type.RequestTimeoutException
import java.util.concurrent.CancellationException

class FirebaseGeminiStructuredClient(
    private val model: GenerativeModel
) : GeminiStructuredClient {
    /**
     * Returns the response text, which may be null. Timeout, quota and other Firebase AI errors
     * are rethrown as GeminiClientException.
     */
    override suspend fun generate(prompt: String, repairInstruction: String?): String? {
        // Repair "Fix" with prompt "x" yields "Fix\n<journal_data>x</journal_data>"; without a
        // repair instruction, only the tagged prompt is sent.
        val request = buildString {
            repairInstruction?.let { append(it).append('\n') }
            append("<journal_data>")
            append(prompt)
            append("</journal_data>")
        }
        return try {
            model.generateContent(request).text
        } catch (error: CancellationException) {
            throw error
        } catch (error: RequestTimeoutException) {
            throw GeminiClientException(GeminiClientFailure.Timeout, error)
        } catch (error: QuotaExceededException) {
            throw GeminiClientException(GeminiClientFailure.Quota, error)
        } catch (error: FirebaseAIException) {
            throw GeminiClientException(GeminiClientFailure.Service, error)
        }
    }
}

fun guardedSemanticProvider(
    cloudAnalysisAvailable: Boolean,
    configuredProvider: () -> SemanticAnalysisProvider,
    unavailableProvider: () -> SemanticAnalysisProvider
): SemanticAnalysisProvider {
    if (!cloudAnalysisAvailable) return unavailableProvider()
    return try {
        configuredProvider()
    } catch (_: Exception) {
        unavailableProvider()
    }
}
