/*
 * Describes one call log entry that is stored as a Room row, mapped to JSON by Gson through the
 * serialized names, and passed between Android components as a Parcelable.
 */
package com.teltevik.world.dataprovider.database.entity

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.NonNull
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.google.gson.annotations.SerializedName

@Entity
class CallLogModel : Parcelable {

    /**
     * Non-null primary key that defaults to an empty string, so an entry always has a key value.
     */
    @PrimaryKey @NonNull @SerializedName("phoneNumber") var phoneNumber: String = ""
    @SerializedName("date") var date: Long = 0
    @SerializedName("name") var name: String? = null
    @SerializedName("photoUri") var photoUri: String? = null
    @SerializedName("formattedPhoneNumber") var formattedPhoneNumber: String? = null
    @SerializedName("numberType") var numberType: Int? = null
    @SerializedName("duration") var duration: Long? = null
    @SerializedName("type") var type: Int? = null

    constructor() {}

    /**
     * Fields must be read in exactly the order writeToParcel writes them, or every later value
     * shifts. The nullable numbers travel through readValue and writeValue, which keeps null
     * distinct from zero.
     */
    constructor(parcel: Parcel) : this() {
        phoneNumber = parcel.readString()!!
        date = parcel.readLong()
        name = parcel.readString()
        photoUri = parcel.readString()
        formattedPhoneNumber = parcel.readString()
        numberType = parcel.readValue(Int::class.java.classLoader) as? Int
        duration = parcel.readValue(Long::class.java.classLoader) as? Long
        type = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    /**
     * phoneNumber is never null here, so the !! in the parcel constructor holds for parcels
     * written by this method.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(phoneNumber)
        parcel.writeLong(date)
        parcel.writeString(name)
        parcel.writeString(photoUri)
        parcel.writeString(formattedPhoneNumber)
        parcel.writeValue(numberType)
        parcel.writeValue(duration)
        parcel.writeValue(type)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CallLogModel> {
        override fun createFromParcel(parcel: Parcel): CallLogModel {
            return CallLogModel(parcel)
        }

        override fun newArray(size: Int): Array<CallLogModel?> {
            return arrayOfNulls(size)
        }
    }

}
