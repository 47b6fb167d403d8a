/*
 * Implements purchase and entitlement storage over the billing_purchases and analysis_entitlements
 * tables. Entitlement queries go through __readEntitlements and purchase queries through
 * __readPurchases; each binds its text arguments in order and maps rows by column name. Writes
 * bind through __bindEntitlement or __bindPurchase, which put the row's key in the last
 * placeholder, so one binder serves both an INSERT and an UPDATE. Each flow watches only its own
 * table.
 */
package com.dalvano.app.`data`.local

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.dalvano.app.`data`.local.entity.AnalysisEntitlementEntity
import com.dalvano.app.`data`.local.entity.BillingPurchaseEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/** Written by hand in Room's generated style; no annotation processor runs in this build. */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL", "UNUSED")
public class BillingDao_Impl(
  __db: RoomDatabase,
) : BillingDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Re-queries when analysis_entitlements changes. Rows come oldest first, with entitlement_id
   * breaking ties.
   */
  public override fun observeEntitlements(productId: String): Flow<List<AnalysisEntitlementEntity>> = createFlow(__db, false, arrayOf("analysis_entitlements")) { _connection ->
    __readEntitlements(_connection, "SELECT * FROM analysis_entitlements WHERE product_id = ? ORDER BY created_at_epoch_ms, entitlement_id", productId)
  }

  /**
   * Ordered by purchase time, with the token breaking ties.
   */
  public override fun observePurchases(productId: String): Flow<List<BillingPurchaseEntity>> = createFlow(__db, false, arrayOf("billing_purchases")) { _connection ->
    __readPurchases(_connection, "SELECT * FROM billing_purchases WHERE product_id = ? ORDER BY purchase_time_epoch_ms, purchase_token", productId)
  }

  /**
   * Suppose A was created at 100 with 0 remaining and B at 200 with 2 remaining.
   * quantity_remaining > 0 drops A, and LIMIT 1 returns B. With no match the result is null.
   */
  public override suspend fun findAvailableEntitlement(productId: String, availabilityStatusKey: String): AnalysisEntitlementEntity? = performSuspending(__db, true, false) { _connection ->
    __readEntitlements(_connection, "SELECT * FROM analysis_entitlements WHERE product_id = ? AND availability_status_key = ? AND quantity_remaining > 0 ORDER BY created_at_epoch_ms, entitlement_id LIMIT 1", productId, availabilityStatusKey).firstOrNull()
  }

  /**
   * Looks up by key, and returns null when no entitlement has this id.
   */
  public override suspend fun getEntitlement(entitlementId: String): AnalysisEntitlementEntity? = performSuspending(__db, true, false) { _connection ->
    __readEntitlements(_connection, "SELECT * FROM analysis_entitlements WHERE entitlement_id = ?", entitlementId).firstOrNull()
  }

  /**
   * On a conflict, OR IGNORE skips the row and the change count stays 0, so the comparison yields
   * false. A new row makes the count 1 and the result true.
   */
  public override suspend fun insertEntitlementIfAbsent(entitlement: AnalysisEntitlementEntity): Boolean = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("INSERT OR IGNORE INTO `analysis_entitlements` (`product_id`,`grant_type_key`,`purchase_token`,`availability_status_key`,`quantity_granted`,`quantity_remaining`,`quantity_reserved`,`created_at_epoch_ms`,`updated_at_epoch_ms`,`entitlement_id`) VALUES (?,?,?,?,?,?,?,?,?,?)")
    try {
      __bindEntitlement(_stmt, entitlement)
      _stmt.step()
    } finally {
      _stmt.close()
    }
    getTotalChangedRows(_connection) == 1
  }

  /**
   * Every column except entitlement_id is overwritten from the given entity, so it must carry all
   * current values, not just the changed ones. Returns 0 when the id is not stored.
   */
  public override suspend fun updateEntitlement(entitlement: AnalysisEntitlementEntity): Int = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE `analysis_entitlements` SET `product_id` = ?,`grant_type_key` = ?,`purchase_token` = ?,`availability_status_key` = ?,`quantity_granted` = ?,`quantity_remaining` = ?,`quantity_reserved` = ?,`created_at_epoch_ms` = ?,`updated_at_epoch_ms` = ? WHERE `entitlement_id` = ?")
    try {
      __bindEntitlement(_stmt, entitlement)
      _stmt.step()
    } finally {
      _stmt.close()
    }
    getTotalChangedRows(_connection)
  }

  /**
   * Looks up by token, and returns null when no purchase has it.
   */
  public override suspend fun getPurchase(purchaseToken: String): BillingPurchaseEntity? = performSuspending(__db, true, false) { _connection ->
    __readPurchases(_connection, "SELECT * FROM billing_purchases WHERE purchase_token = ?", purchaseToken).firstOrNull()
  }

  /**
   * Both statuses must match, and the oldest purchase comes first.
   */
  public override suspend fun findPurchases(grantStatusKey: String, consumptionStatusKey: String): List<BillingPurchaseEntity> = performSuspending(__db, true, false) { _connection ->
    __readPurchases(_connection, "SELECT * FROM billing_purchases WHERE grant_status_key = ? AND consumption_status_key = ? ORDER BY purchase_time_epoch_ms, purchase_token", grantStatusKey, consumptionStatusKey)
  }

  // INSERT OR IGNORE followed by UPDATE keeps the row, and the entitlement that references it,
  // where INSERT OR REPLACE would delete and re-create it.
  public override suspend fun upsertPurchase(purchase: BillingPurchaseEntity): Unit = performSuspending(__db, false, true) { _connection ->
    val _columns: String = "`product_id`,`purchase_time_epoch_ms`,`order_id`,`purchase_state_key`,`grant_status_key`,`consumption_status_key`,`consumption_attempt_count`,`last_consumption_attempt_epoch_ms`,`created_at_epoch_ms`,`updated_at_epoch_ms`,`purchase_token`"
    val _insert: SQLiteStatement = _connection.prepare("INSERT OR IGNORE INTO `billing_purchases` ($_columns) VALUES (?,?,?,?,?,?,?,?,?,?,?)")
    val _update: SQLiteStatement = _connection.prepare("UPDATE `billing_purchases` SET `product_id` = ?,`purchase_time_epoch_ms` = ?,`order_id` = ?,`purchase_state_key` = ?,`grant_status_key` = ?,`consumption_status_key` = ?,`consumption_attempt_count` = ?,`last_consumption_attempt_epoch_ms` = ?,`created_at_epoch_ms` = ?,`updated_at_epoch_ms` = ? WHERE `purchase_token` = ?")
    try {
      // For a new token the INSERT stores the row and the UPDATE rewrites the same values. For a
      // stored token the INSERT does nothing and the UPDATE replaces every column except the
      // token.
      __bindPurchase(_insert, purchase)
      _insert.step()
      __bindPurchase(_update, purchase)
      _update.step()
    } finally {
      // Both statements are closed whether or not a step throws.
      _insert.close()
      _update.close()
    }
  }

  // Binds every column in the order of the statements above, the key last.
  private fun __bindEntitlement(_stmt: SQLiteStatement, entity: AnalysisEntitlementEntity) {
    _stmt.bindText(1, entity.productId)
    _stmt.bindText(2, entity.grantTypeKey)
    // purchase_token is the only nullable entitlement column; it is bound as NULL when absent.
    if (entity.purchaseToken == null) _stmt.bindNull(3) else _stmt.bindText(3, entity.purchaseToken)
    _stmt.bindText(4, entity.availabilityStatusKey)
    _stmt.bindLong(5, entity.quantityGranted.toLong())
    _stmt.bindLong(6, entity.quantityRemaining.toLong())
    _stmt.bindLong(7, entity.quantityReserved.toLong())
    _stmt.bindLong(8, entity.createdAtEpochMs)
    _stmt.bindLong(9, entity.updatedAtEpochMs)
    _stmt.bindText(10, entity.entitlementId)
  }

  /**
   * Columns 1 to 10 come first, then purchase_token at 11, the last VALUES column of the INSERT
   * and the WHERE key of the UPDATE in upsertPurchase.
   */
  private fun __bindPurchase(_stmt: SQLiteStatement, entity: BillingPurchaseEntity) {
    _stmt.bindText(1, entity.productId)
    _stmt.bindLong(2, entity.purchaseTimeEpochMs)
    // order_id and last_consumption_attempt_epoch_ms are the two nullable purchase columns, bound
    // as NULL when absent.
    if (entity.orderId == null) _stmt.bindNull(3) else _stmt.bindText(3, entity.orderId)
    _stmt.bindText(4, entity.purchaseStateKey)
    _stmt.bindText(5, entity.grantStatusKey)
    _stmt.bindText(6, entity.consumptionStatusKey)
    _stmt.bindLong(7, entity.consumptionAttemptCount.toLong())
    if (entity.lastConsumptionAttemptEpochMs == null) _stmt.bindNull(8) else _stmt.bindLong(8, entity.lastConsumptionAttemptEpochMs)
    _stmt.bindLong(9, entity.createdAtEpochMs)
    _stmt.bindLong(10, entity.updatedAtEpochMs)
    _stmt.bindText(11, entity.purchaseToken)
  }

  // sql is one of the fixed statements above; arguments are bound as text in order.
  private fun __readEntitlements(_connection: SQLiteConnection, sql: String, vararg arguments: String): List<AnalysisEntitlementEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      // Placeholders are numbered from 1, so the first argument binds to index 1.
      // findAvailableEntitlement passes two arguments; the other callers pass one.
      arguments.forEachIndexed { _index, _argument -> _stmt.bindText(_index + 1, _argument) }
      // Indexes are looked up once by name, so the order of this list, not the table's column
      // order, decides which _c entry reads which field.
      val _c: List<Int> = listOf("entitlement_id", "product_id", "grant_type_key", "purchase_token", "availability_status_key",
        "quantity_granted", "quantity_remaining", "quantity_reserved", "created_at_epoch_ms", "updated_at_epoch_ms")
        .map { getColumnIndexOrThrow(_stmt, it) }
      val _result: MutableList<AnalysisEntitlementEntity> = mutableListOf()
      // No matching rows leaves the list empty, which the single-row callers turn into null with
      // firstOrNull.
      while (_stmt.step()) {
        _result.add(AnalysisEntitlementEntity(
          entitlementId = _stmt.getText(_c[0]),
          productId = _stmt.getText(_c[1]),
          grantTypeKey = _stmt.getText(_c[2]),
          purchaseToken = if (_stmt.isNull(_c[3])) null else _stmt.getText(_c[3]),
          availabilityStatusKey = _stmt.getText(_c[4]),
          quantityGranted = _stmt.getLong(_c[5]).toInt(),
          quantityRemaining = _stmt.getLong(_c[6]).toInt(),
          quantityReserved = _stmt.getLong(_c[7]).toInt(),
          createdAtEpochMs = _stmt.getLong(_c[8]),
          updatedAtEpochMs = _stmt.getLong(_c[9]),
        ))
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  private fun __readPurchases(_connection: SQLiteConnection, sql: String, vararg arguments: String): List<BillingPurchaseEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      // findPurchases binds grant status to 1 and consumption status to 2; the other callers bind
      // one argument.
      arguments.forEachIndexed { _index, _argument -> _stmt.bindText(_index + 1, _argument) }
      val _c: List<Int> = listOf("purchase_token", "product_id", "purchase_time_epoch_ms", "order_id", "purchase_state_key",
        "grant_status_key", "consumption_status_key", "consumption_attempt_count", "last_consumption_attempt_epoch_ms",
        "created_at_epoch_ms", "updated_at_epoch_ms")
        .map { getColumnIndexOrThrow(_stmt, it) }
      val _result: MutableList<BillingPurchaseEntity> = mutableListOf()
      // Each row becomes one purchase. NULL is checked only for order_id and the last consumption
      // attempt time; the other getters read the stored value directly.
      while (_stmt.step()) {
        _result.add(BillingPurchaseEntity(
          purchaseToken = _stmt.getText(_c[0]),
          productId = _stmt.getText(_c[1]),
          purchaseTimeEpochMs = _stmt.getLong(_c[2]),
          orderId = if (_stmt.isNull(_c[3])) null else _stmt.getText(_c[3]),
          purchaseStateKey = _stmt.getText(_c[4]),
          grantStatusKey = _stmt.getText(_c[5]),
          consumptionStatusKey = _stmt.getText(_c[6]),
          consumptionAttemptCount = _stmt.getLong(_c[7]).toInt(),
          lastConsumptionAttemptEpochMs = if (_stmt.isNull(_c[8])) null else _stmt.getLong(_c[8]),
          createdAtEpochMs = _stmt.getLong(_c[9]),
          updatedAtEpochMs = _stmt.getLong(_c[10]),
        ))
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empty because every field is text or integer and is bound directly.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
