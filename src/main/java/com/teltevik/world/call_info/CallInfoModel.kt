/*
 * Holds the name, number, number type and photo of one call entry, copied from either a
 * CallLogModel or a ContactModel. It is Parcelable so it can travel in Intents or Bundles. The
 * reading constructor must consume fields in exactly the order writeToParcel writes them: name,
 * phoneNumber, phoneNumberType, photoUri.
 */
package com.teltevik.world.call_info

import android.os.Parcel
import android.os.Parcelable
import com.teltevik.world.contacts.model.ContactModel
import com.teltevik.world.dataprovider.database.entity.CallLogModel

data class CallInfoModel(
    var name: String? = null,
    var phoneNumber: String? = null,
    var phoneNumberType: Int? = null,
    var photoUri: String? = null
) : Parcelable {

    /**
     * readValue plus a safe cast lets a null phoneNumberType survive the round trip.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString()
    )

    constructor(callModel: CallLogModel): this(){
        name = callModel.name
        phoneNumber = callModel.phoneNumber
        phoneNumberType = callModel.numberType
        photoUri = callModel.photoUri
    }

    constructor(callModel: ContactModel): this(){
        name = callModel.name
        phoneNumber = callModel.phoneNumber
        phoneNumberType = callModel.phoneNumberType
        photoUri = callModel.photoUri
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(phoneNumber)
        // writeValue is used rather than writeInt so that null stays distinct from any number.
        parcel.writeValue(phoneNumberType)
        parcel.writeString(photoUri)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR provides the static field that Parcelable requires for
     * unmarshalling.
     */
    companion object CREATOR : Parcelable.Creator<CallInfoModel> {
        override fun createFromParcel(parcel: Parcel): CallInfoModel {
            return CallInfoModel(parcel)
        }

        override fun newArray(size: Int): Array<CallInfoModel?> {
            return arrayOfNulls(size)
        }
    }
}
