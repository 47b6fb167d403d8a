// Stand-in for Firebase AI (com.google.firebase:firebase-ai), which no registry serves: only the
// members the app calls. Written for this build from its callers; it opens no connection.
package com.google.firebase.ai

import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.ai.type.Content
import com.google.firebase.ai.type.GenerationConfig
import com.google.firebase.ai.type.GenerativeBackend
import com.google.firebase.app

fun Firebase.ai(
    app: FirebaseApp = Firebase.app,
    backend: GenerativeBackend = GenerativeBackend.googleAI(),
    useLimitedUseAppCheckTokens: Boolean = false,
): FirebaseAI = FirebaseAI(app, backend, useLimitedUseAppCheckTokens)

class FirebaseAI internal constructor(
    private val app: FirebaseApp,
    private val backend: GenerativeBackend,
    private val useLimitedUseAppCheckTokens: Boolean,
) {
    fun generativeModel(
        modelName: String,
        generationConfig: GenerationConfig? = null,
        systemInstruction: Content? = null,
    ): GenerativeModel = GenerativeModel(modelName, generationConfig, systemInstruction)
}
