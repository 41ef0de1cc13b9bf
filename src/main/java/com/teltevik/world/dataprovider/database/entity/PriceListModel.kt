/*
 * Represents one price row keyed by id, with an area code and a rate, both kept as strings.
 */
package com.teltevik.world.dataprovider.database.entity

import android.os.Parcel
import android.os.Parcelable

import androidx.room.Entity
import androidx.room.PrimaryKey

import com.google.gson.annotations.SerializedName

@Entity
data class PriceListModel(
        @PrimaryKey val id: Int,
        @SerializedName("a") var areaCode: String? = "",
        @SerializedName("r") var rate: String? = "") : Parcelable {

    /**
     * Reads id, areaCode and rate in the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readString(), parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(areaCode)
        parcel.writeString(rate)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PriceListModel> {
        override fun createFromParcel(parcel: Parcel): PriceListModel {
            return PriceListModel(parcel)
        }

        override fun newArray(size: Int): Array<PriceListModel?> {
            return arrayOfNulls(size)
        }
    }
}
