// Stand-in for Firebase AI's exceptions (firebase-ai is not served by any registry): the types the
// app catches.
package com.google.firebase.ai.type

abstract class FirebaseAIException internal constructor(message: String, cause: Throwable? = null) :
    RuntimeException(message, cause)

class RequestTimeoutException(message: String, cause: Throwable? = null) : FirebaseAIException(message, cause)

class QuotaExceededException(message: String, cause: Throwable? = null) : FirebaseAIException(message, cause)
