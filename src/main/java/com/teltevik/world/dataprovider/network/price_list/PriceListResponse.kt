/*
 * Holds the price-list reply that Gson fills from the version and pricelist keys, and lets it pass
 * through a Parcel. writeToParcel writes the base response first, then the list, then the version.
 * The Parcel constructor, reached through CREATOR, must read the same fields in that same order.
 */
package com.teltevik.world.dataprovider.network.price_list

import android.os.Parcel
import android.os.Parcelable
import com.teltevik.world.dataprovider.database.entity.PriceListModel
import com.teltevik.world.dataprovider.network.BaseResponse
import com.google.gson.annotations.SerializedName

class PriceListResponse() : BaseResponse(), Parcelable {

    @SerializedName("version")
    var version: Int? = 0

    @SerializedName("pricelist")
    var priceList: List<PriceListModel>? = null

    /**
     * Reads in writeToParcel's order: the base response's strings first.
     */
    constructor(parcel: Parcel) : this() {
        response = parcel.readString()
        error = parcel.readString()
        // Passing PriceListModel here uses its companion object as the Creator for each element of
        // the list.
        priceList = parcel.createTypedArrayList(PriceListModel)
        // When version was written as null, readValue returns null and the safe cast keeps that
        // null instead of throwing.
        version = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeTypedList(priceList)
        parcel.writeValue(version)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PriceListResponse> {
        override fun createFromParcel(parcel: Parcel): PriceListResponse {
            return PriceListResponse(parcel)
        }

        override fun newArray(size: Int): Array<PriceListResponse?> {
            return arrayOfNulls(size)
        }
    }


}
