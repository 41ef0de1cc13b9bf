/*
 * Keeps one process-wide DataProvider that must be created through init before getInstance is
 * called, and hands out the Room database through it. Only the application context is stored, so
 * the singleton keeps no activity alive.
 */
package com.teltevik.world.dataprovider

import android.content.Context

import com.teltevik.world.dataprovider.database.TelteVikDatabase

/**
 * Simple Singleton that gives access to the app database and its Data Access Objects (DAOs).
 */

class DataProvider private constructor(context: Context) {

    private val applicationContext = context.applicationContext

    companion object {
        const val RESULT_OK = "OK"
        const val RESULT_ERROR = "ERROR"

        @Volatile
        private var sInstance: DataProvider? = null

        /**
         * Double-checked locking: the outer check skips the lock once an instance exists, and the
         * inner check stops two racing threads from each creating one; later calls change nothing.
         */
        fun init(context: Context) {
            if (DataProvider.sInstance == null) {
                synchronized(DataProvider::class.java) {
                    if (DataProvider.sInstance == null) {
                        sInstance = DataProvider(context)
                    }
                }
            }
        }

        /**
         * Throws IllegalStateException until init has run.
         */
        fun getInstance(): DataProvider {
            if (sInstance == null) {
                throw IllegalStateException("DataProvider is not initialized")
            }
            return sInstance as DataProvider
        }
    }

    // Database access
    val database: TelteVikDatabase
        get() = TelteVikDatabase.getDatabase(applicationContext)

}
