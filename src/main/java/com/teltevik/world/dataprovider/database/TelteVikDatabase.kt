/*
 * Builds and caches one Room database holding the call log and price list tables, and exposes a
 * DAO for each. Callers go through getDatabase, which creates the instance on first use and
 * returns the same one afterwards.
 */
package com.teltevik.world.dataprovider.database

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.teltevik.world.dataprovider.database.dao.CallLogDao
import com.teltevik.world.dataprovider.database.dao.PriceListDao
import com.teltevik.world.dataprovider.database.entity.CallLogModel
import com.teltevik.world.dataprovider.database.entity.PriceListModel

@Database(entities = [CallLogModel::class, PriceListModel::class], version = TelteVikDatabase.VERSION)
abstract class TelteVikDatabase : RoomDatabase() {

    abstract fun callLogDao(): CallLogDao

    abstract fun priceListDao(): PriceListDao

    companion object {

        /**
         * Raising this without a migration makes Room drop and recreate all tables because of
         * fallbackToDestructiveMigration, so stored call logs and prices are lost.
         */
        const val VERSION = 1

        private const val NAME = "TelteVikDB"

        @Volatile
        private var databaseInstance: TelteVikDatabase? = null

        /**
         * The volatile field and the second check inside the lock let only one builder run when
         * threads race, and the application context keeps an activity from being retained.
         */
        fun getDatabase(context: Context): TelteVikDatabase {
            if (databaseInstance == null) {
                synchronized(TelteVikDatabase::class) {
                    if (databaseInstance == null) {
                        databaseInstance = Room.databaseBuilder(
                            context.applicationContext,
                                TelteVikDatabase::class.java, NAME
                        ).fallbackToDestructiveMigration()
                            .build()
                    }
                }
            }
            return databaseInstance!!
        }
    }
}
