/*
 * Reply model for the in-app call: Gson fills credits and credits_added on top of BaseResponse's
 * fields, and Parcelable lets it travel between Android components. writeToParcel lets the
 * superclass write the base fields before appending the two counts, and the Parcel constructor
 * must read them back in that same order.
 */
package com.teltevik.world.dataprovider.network.inapp

import android.os.Parcel
import android.os.Parcelable
import com.teltevik.world.dataprovider.network.BaseResponse
import com.google.gson.annotations.SerializedName

class InAppResponse() : BaseResponse(), Parcelable {

    @SerializedName("credits")
    var credits: Int? = null

    @SerializedName("credits_added")
    var creditsAdded: Int? = null

    /**
     * Reads in writeToParcel's order: the base response's strings first.
     */
    constructor(parcel: Parcel) : this() {
        response = parcel.readString()
        error = parcel.readString()
        // readValue restores a null written by writeValue, and the safe cast turns any non-Int
        // value into null instead of throwing.
        credits = parcel.readValue(Int::class.java.classLoader) as? Int
        creditsAdded = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeValue(credits)
        parcel.writeValue(creditsAdded)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Kotlin exposes this companion as a static field named CREATOR, which Android's Parcelable
     * machinery looks up to rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<InAppResponse> {
        override fun createFromParcel(parcel: Parcel): InAppResponse {
            return InAppResponse(parcel)
        }

        override fun newArray(size: Int): Array<InAppResponse?> {
            return arrayOfNulls(size)
        }
    }

}
