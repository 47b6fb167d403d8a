/*
 * The three states a cloud consent decision can take.
 */
package com.dalvano.app.core.privacy

enum class CloudConsentDecision {
    /**
     * Default decision of a newly built CloudConsent.
     */
    NOT_ASKED,
    ALLOWED,
    DECLINED
}
