/*
 * Carries a response string and an error string from the backend, parcels them in that order, and
 * is open so other response types can extend it.
 */
package com.teltevik.world.dataprovider.network

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

open class BaseResponse() : Parcelable {

    /**
     * Either field stays null when the JSON leaves it out.
     */
    @SerializedName("response") var response: String? = null
    @SerializedName("error") var error: String? = null

    /**
     * Reads response and then error, matching writeToParcel.
     */
    constructor(parcel: Parcel) : this() {
        response = parcel.readString()
        error = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(response)
        parcel.writeString(error)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BaseResponse> {
        override fun createFromParcel(parcel: Parcel): BaseResponse {
            return BaseResponse(parcel)
        }

        override fun newArray(size: Int): Array<BaseResponse?> {
            return arrayOfNulls(size)
        }
    }
}
