package com.dalvano.app.data.local

import androidx.room.RoomDatabase
import kotlin.reflect.KClass

/** Written by hand in Room's generated style; no annotation processor runs in this build. */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL", "UNUSED")
public class BillingDao_Impl(
  __db: RoomDatabase,
) : BillingDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
