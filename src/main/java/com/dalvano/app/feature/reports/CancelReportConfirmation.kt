/*
 * Identifies by id the report that a pending cancel prompt refers to.
 */
package com.dalvano.app.feature.reports

data class CancelReportConfirmation(val reportId: String)
