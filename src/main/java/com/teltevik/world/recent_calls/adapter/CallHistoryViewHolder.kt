/*
 * Binds one call record into a call history row. setData fills the name, a "number type at time"
 * description, a photo or initials image and a call type icon. It also sets a row click that
 * passes the record to the listener's makeCall. All values come from the model's callModel, and a
 * row whose callModel is null is left untouched.
 */
package com.teltevik.world.recent_calls.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.teltevik.world.R
import com.teltevik.world.contacts.ContactUtility
import com.teltevik.world.dataprovider.database.entity.CallLogModel
import com.teltevik.world.recent_calls.CallHistoryListener
import com.teltevik.world.recent_calls.model.CallAdapterModel
import com.teltevik.world.utils.CallUtils
import com.teltevik.world.utils.DateUtils

import java.util.Date

class CallHistoryViewHolder(item: View) : BaseCallHistoryViewHolder(item) {

    /**
     * Whole-row view that receives the click listener, so a tap anywhere on the row starts the
     * call.
     */
    private val callLogLayout: LinearLayout = itemView.findViewById(R.id.callLogItemLayout)
    private val photoImageView: ImageView = itemView.findViewById(R.id.photoImageView)
    private val nameTextView: TextView = itemView.findViewById(R.id.nameTextView)
    private val callDescriptionTextView: TextView = itemView.findViewById(R.id.callDescriptionTextView)
    private val callIconImageView: ImageView = itemView.findViewById(R.id.callIconImageView)

    override fun setData(adapterModel: CallAdapterModel, listener: CallHistoryListener) {
        val context = nameTextView.context
        // A null callModel skips every update, so a recycled holder keeps the old texts, image and
        // click listener.
        adapterModel.callModel?.run {
            nameTextView.text = CallUtils.getNameLabel(this)
            setCallDescription(context, this)
            setUserPhoto(photoUri, name)
            setCallIcon(context, type)
            callLogLayout.setOnClickListener {
                // The lambda captures this binding's record, so each rebind replaces the listener
                // with one for the new call.
                listener.makeCall(this)
            }
        }
    }

    private fun setCallDescription(context: Context, call: CallLogModel) {
        val phoneNumberType = CallUtils.getPhoneNumberType(context, call)
        val at = context.getString(R.string.at)
        // The pattern asks for a 12-hour clock with an AM/PM marker, and call.date is treated as
        // epoch milliseconds for Date.
        val time = DateUtils.formatDate("hh:mm a", Date(call.date))
        // Builds the text from the phone number type, the localized "at" string and the time,
        // separated by spaces.
        callDescriptionTextView.text = "$phoneNumberType $at $time"
    }

    private fun setCallIcon(context: Context, callType: Int?) {
        // A null call type leaves the icon from the previous binding in place.
        callType?.run {
            val callLogIcon = CallUtils.getCallLogIcon(context, this)
            callIconImageView.setImageDrawable(callLogIcon)
        }
    }

    /**
     * Sets the photo from photoUri, or an initials drawable when there is none
     */
    private fun setUserPhoto(photoUri: String?, userName: String?) {
        val context = photoImageView.context
        // An empty photoUri is handled like null and falls through to the initials image.
        if (!photoUri.isNullOrEmpty()) {
            //Load the photo cropped to a circle
            Glide.with(context).load(photoUri).apply(RequestOptions.circleCropTransform())
                    .into(photoImageView)
        } else {
            //Use initial drawable
            val initialsDrawable = ContactUtility.getInitialsDrawable(context, userName)
            photoImageView.setImageDrawable(initialsDrawable)
        }
    }
}
