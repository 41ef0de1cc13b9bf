/*
 * Holds one call's status so it can be written to a Parcel and rebuilt from it. writeToParcel and
 * the parcel constructor must handle the same fields in the same order, because a Parcel carries
 * no field names. The CREATOR companion is what Android uses to rebuild instances and arrays.
 */
package com.teltevik.world.call

import android.os.Parcel
import android.os.Parcelable

class SipCallModel() : Parcelable {
    var callId: Int? = null
    var callStatusCode: Int = 0
    // Initial invite state code
    var callState: Int = 6
    var connectTimestamp: Long = 0
    var answerTimestamp: Long = 0
    var isLocalHold: Boolean = false
    var isLocalMute: Boolean = false
    var isSpeakerOn: Boolean = false

    constructor(parcel: Parcel) : this() {
        // readValue can restore a null callId, because writeValue records the value's type,
        // including null.
        callId = parcel.readValue(Int::class.java.classLoader) as? Int
        connectTimestamp = parcel.readLong()
        answerTimestamp = parcel.readLong()
        // Booleans are stored as bytes: 1 for true and 0 for false.
        isLocalHold = parcel.readByte() != 0.toByte()
        isLocalMute = parcel.readByte() != 0.toByte()
        isSpeakerOn = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(callId)
        parcel.writeLong(connectTimestamp)
        parcel.writeLong(answerTimestamp)
        parcel.writeByte(if (isLocalHold) 1 else 0)
        parcel.writeByte(if (isLocalMute) 1 else 0)
        parcel.writeByte(if (isSpeakerOn) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SipCallModel> {
        override fun createFromParcel(parcel: Parcel): SipCallModel {
            return SipCallModel(parcel)
        }

        override fun newArray(size: Int): Array<SipCallModel?> {
            return arrayOfNulls(size)
        }
    }
}
