package com.dalvano.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/** A row of analysis_entitlements; the schema itself is checked by SyncPointDatabase_Impl. */
@Entity(tableName = "analysis_entitlements", primaryKeys = ["entitlement_id"])
data class AnalysisEntitlementEntity(
    @ColumnInfo(name = "entitlement_id") val entitlementId: String,
    @ColumnInfo(name = "product_id") val productId: String,
    @ColumnInfo(name = "grant_type_key") val grantTypeKey: String,
    @ColumnInfo(name = "purchase_token") val purchaseToken: String?,
    @ColumnInfo(name = "availability_status_key") val availabilityStatusKey: String,
    @ColumnInfo(name = "quantity_granted") val quantityGranted: Int,
    @ColumnInfo(name = "quantity_remaining") val quantityRemaining: Int,
    @ColumnInfo(name = "quantity_reserved") val quantityReserved: Int,
    @ColumnInfo(name = "created_at_epoch_ms") val createdAtEpochMs: Long,
    @ColumnInfo(name = "updated_at_epoch_ms") val updatedAtEpochMs: Long
)
