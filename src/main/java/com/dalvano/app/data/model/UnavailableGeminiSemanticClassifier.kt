package com.dalvano.app.data.model

import com.dalvano.app.core.analysis.commonoccurrence.SemanticClassifier
import com.dalvano.app.core.analysis.commonoccurrence.SemanticOutcome
import com.dalvano.app.core.analysis.commonoccurrence.SemanticRequest
import com.dalvano.app.core.analysis.commonoccurrence.SemanticServiceState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Used when cloud analysis is off or its client can't be built: it never sends anything. */
object UnavailableGeminiSemanticClassifier : SemanticClassifier {
    override val modelVersion: String = GeminiSemanticClassifier.MODEL_VERSION

    override val serviceState: StateFlow<SemanticServiceState> = MutableStateFlow(SemanticServiceState.Unavailable)

    override suspend fun classify(request: SemanticRequest): SemanticOutcome = SemanticOutcome.Unavailable
}
