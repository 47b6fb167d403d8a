/*
 * Tells apart the two structured replies a Deep Scan expects: a classification and an explanation.
 */
package com.dalvano.app.data.deepscan

internal enum class DeepScanResponseShape {
    CLASSIFICATION,
    EXPLANATION
}
