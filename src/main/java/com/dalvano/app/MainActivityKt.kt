/*
 * Runs purchase reconciliation on activity resume. It does nothing when disabled; otherwise a
 * thrown Exception goes to onFailure.
 */
@file:JvmName("MainActivityKt")

package com.dalvano.app

fun reconcilePurchasesOnActivityResume(
    reconcilePurchases: () -> Unit,
    onFailure: (Exception) -> Unit = {},
    enabled: Boolean = true
) {
    if (!enabled) return
    startApplicationComponent(
        onFailure = onFailure,
        starter = reconcilePurchases
    )
}
