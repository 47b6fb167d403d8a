package com.dalvano.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/** A row of billing_purchases; the schema itself is checked by SyncPointDatabase_Impl. */
@Entity(tableName = "billing_purchases", primaryKeys = ["purchase_token"])
data class BillingPurchaseEntity(
    @ColumnInfo(name = "purchase_token") val purchaseToken: String,
    @ColumnInfo(name = "product_id") val productId: String,
    @ColumnInfo(name = "purchase_time_epoch_ms") val purchaseTimeEpochMs: Long,
    @ColumnInfo(name = "order_id") val orderId: String?,
    @ColumnInfo(name = "purchase_state_key") val purchaseStateKey: String,
    @ColumnInfo(name = "grant_status_key") val grantStatusKey: String,
    @ColumnInfo(name = "consumption_status_key") val consumptionStatusKey: String,
    @ColumnInfo(name = "consumption_attempt_count") val consumptionAttemptCount: Int,
    @ColumnInfo(name = "last_consumption_attempt_epoch_ms") val lastConsumptionAttemptEpochMs: Long?,
    @ColumnInfo(name = "created_at_epoch_ms") val createdAtEpochMs: Long,
    @ColumnInfo(name = "updated_at_epoch_ms") val updatedAtEpochMs: Long
)
