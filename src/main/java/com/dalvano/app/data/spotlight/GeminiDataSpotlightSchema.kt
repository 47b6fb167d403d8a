package com.dalvano.app.data.spotlight

import com.google.firebase.ai.type.Schema

/** Small Firebase Schema representing the two-field Data Spotlight response. */
internal object GeminiDataSpotlightSchema {
    /**
     * Built on first use; linkedMapOf keeps kind before focus.
     */
    val response: Schema by lazy {
        Schema.obj(
            properties = linkedMapOf(
                "kind" to Schema.str(),
                "focus" to Schema.str(),
            ),
        )
    }
}
