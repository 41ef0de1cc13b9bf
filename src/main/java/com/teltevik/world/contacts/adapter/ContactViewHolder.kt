package com.teltevik.world.contacts.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.teltevik.world.R
import com.teltevik.world.contacts.ContactUtility
import com.teltevik.world.contacts.ContactsListener
import com.teltevik.world.contacts.model.ContactAdapterModel

class ContactViewHolder(item: View) : BaseContactViewHolder(item) {

    private lateinit var contactItemLayout: LinearLayout
    private lateinit var photoImageView: ImageView
    private lateinit var nameTextView: TextView
    private lateinit var numberTextView: TextView

    init {
        contactItemLayout = itemView.findViewById(R.id.contactItemLayout)
        photoImageView = itemView.findViewById(R.id.photoImageView)
        nameTextView = itemView.findViewById(R.id.nameTextView)
        numberTextView = itemView.findViewById(R.id.numberTextView)
    }

    //region BaseContactViewHolder
    override fun setData(adapterModel: ContactAdapterModel, listener: ContactsListener) {
        adapterModel.contactModel?.let { contactModel ->
            nameTextView.text = contactModel.name
            numberTextView.text = contactModel.phoneNumber
            setUserPhoto(contactModel.photoUri, contactModel.name)
            // The click handler is replaced on each bind, so a recycled row calls its current
            // contact.
            contactItemLayout.setOnClickListener {
                listener.checkNumberAndMakeCall(contactModel) }
        }
    }
    //endregion

    //region Helper Methods
    private fun setUserPhoto(photoUri: String?, userName: String?) {
        val context = photoImageView.context
        // Only a non-empty URI is loaded through Glide, cropped to a circle. Otherwise an initials
        // drawable is built from the name, after clearing any load still pending from the contact
        // this recycled row showed before.
        if (!photoUri.isNullOrEmpty()) {
            Glide.with(context).load(photoUri)
                .apply(RequestOptions.circleCropTransform())
                .into(photoImageView)
        } else {
            Glide.with(context).clear(photoImageView)
            photoImageView.setImageDrawable(ContactUtility.getInitialsDrawable(context, userName))
        }
    }
    //endregion
}
