/*
 * Holds the reply that both registration and login return, which Gson fills from the wheel,
 * min_duration, ringing_disconnect and credits keys, and carries it through a Parcel.
 * writeToParcel writes the base fields, then credits, the wheel list, min_duration and
 * ringing_disconnect. The Parcel constructor reads them back in exactly that order, so a new field
 * must go at the same position in both.
 */
package com.teltevik.world.dataprovider.network.user

import android.os.Parcel
import android.os.Parcelable
import com.teltevik.world.dataprovider.network.BaseResponse
import com.google.gson.annotations.SerializedName

class LoginResponse() : BaseResponse(), Parcelable {

    @SerializedName("wheel")
    var luckyWheelValues: List<Int>? = null

    @SerializedName("min_duration")
    var minDuration: String? = null

    @SerializedName("ringing_disconnect")
    var ringingDisconnect: String? = null

    @SerializedName("credits")
    var credits: String? = null

    /**
     * Reads in writeToParcel's order: the base response's strings first.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(parcel: Parcel) : this() {
        response = parcel.readString()
        error = parcel.readString()
        credits = parcel.readString()
        // writeValue stores the list generically, so readValue returns a List whose element type
        // is not checked. The cast yields null only when the stored value is not a List.
        luckyWheelValues = parcel.readValue(Int::class.java.classLoader) as? List<Int>
        minDuration = parcel.readString()
        ringingDisconnect = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(credits)
        parcel.writeValue(luckyWheelValues)
        parcel.writeString(minDuration)
        parcel.writeString(ringingDisconnect)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LoginResponse> {
        override fun createFromParcel(parcel: Parcel): LoginResponse {
            return LoginResponse(parcel)
        }

        override fun newArray(size: Int): Array<LoginResponse?> {
            return arrayOfNulls(size)
        }
    }
}
