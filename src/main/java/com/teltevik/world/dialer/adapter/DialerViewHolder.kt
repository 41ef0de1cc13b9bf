/*
 * Binds one contact row. The view references are looked up once, when the holder is created.
 * setData then fills in the name, number and photo, and makes a tap start a call for that contact.
 * The photo comes from Glide when a URI exists, and from an initials drawable otherwise.
 */
package com.teltevik.world.dialer.adapter

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.teltevik.world.R
import com.teltevik.world.contacts.ContactUtility
import com.teltevik.world.contacts.ContactsListener
import com.teltevik.world.contacts.model.ContactModel

class DialerViewHolder(item: View) : RecyclerView.ViewHolder(item) {

    private var contactItemLayout: LinearLayout
    private var photoImageView: ImageView
    private var nameTextView: TextView
    private var numberTextView: TextView

    init {
        contactItemLayout = itemView.findViewById(R.id.contactItemLayout)
        photoImageView = itemView.findViewById(R.id.photoImageView)
        nameTextView = itemView.findViewById(R.id.nameTextView)
        numberTextView = itemView.findViewById(R.id.numberTextView)
    }

    fun setData(contact: ContactModel, listener: ContactsListener) {
        nameTextView.text = contact.name
        numberTextView.text = contact.phoneNumber
        setUserPhoto(contact.photoUri, contact.name)

        // The click listener is set again on every bind, so a recycled row always calls the
        // contact it was bound to last.
        contactItemLayout.setOnClickListener {
            listener.checkNumberAndMakeCall(contact)
        }
    }

    private fun setUserPhoto(photoUri: String?, userName: String?) {
        val context = photoImageView.context
        // A null URI and an empty URI both take the initials branch. A non-empty URI is loaded and
        // cropped to a circle.
        if (photoUri?.isNotEmpty() == true) {
            Glide.with(context)
                    .load(photoUri)
                    .apply(RequestOptions.circleCropTransform())
                    .into(photoImageView)
        } else {
            val initialsDrawable: Drawable = ContactUtility.getInitialsDrawable(context, userName)
            photoImageView.setImageDrawable(initialsDrawable)
        }
    }
}
