/*
 * Stores a cloud consent decision with a generation number; both default to NOT_ASKED and zero.
 */
package com.dalvano.app.core.privacy

data class CloudConsent(
    val decision: CloudConsentDecision = CloudConsentDecision.NOT_ASKED,
    val generation: Long = 0
) {
    /**
     * False for both NOT_ASKED and DECLINED.
     */
    val allowed: Boolean
        get() = decision == CloudConsentDecision.ALLOWED
}
