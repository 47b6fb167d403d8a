/*
 * Pairs a decimal amount with its unit and a cap on fraction digits.
 */
package com.dalvano.app.core.ui

import java.math.BigDecimal

data class CompactDurationValue(
    val amount: BigDecimal,
    val unit: CompactDurationUnit,
    val maximumFractionDigits: Int
)
