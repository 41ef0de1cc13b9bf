/*
 * Reads, writes and clears rows of the call log table, newest first by date.
 */
package com.teltevik.world.dataprovider.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.teltevik.world.dataprovider.database.entity.CallLogModel

@Dao
interface CallLogDao {

    /**
     * phoneNumber is the primary key, so inserting a number already stored replaces that row and
     * the table keeps one entry per number.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertCallLog(callLog: CallLogModel)

    @Query("SELECT * FROM CallLogModel ORDER BY date DESC LIMIT 3")
    fun loadLastThreeCalls(): MutableList<CallLogModel?>?

    @Query("SELECT * FROM CallLogModel ORDER BY date DESC")
    fun loadAllCallLogs(): MutableList<CallLogModel>

    @Query("DELETE FROM CallLogModel")
    fun deleteAll()
}
