/*
 * Stores price rows in bulk and looks up one rate for a number.
 */
package com.teltevik.world.dataprovider.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.teltevik.world.dataprovider.database.entity.PriceListModel

@Dao
interface PriceListDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertPriceList(priceList: List<PriceListModel>)

    /**
     * The argument is the LIKE pattern itself, so any % or _ in it acts as a wildcard; returns
     * null when no areaCode matches.
     */
    @Query("SELECT * FROM PriceListModel WHERE areaCode LIKE :phoneNumber LIMIT 1")
    fun getPricingForNumber(phoneNumber: String?): PriceListModel?

    @Query("DELETE FROM PriceListModel")
    fun deleteAll()
}
