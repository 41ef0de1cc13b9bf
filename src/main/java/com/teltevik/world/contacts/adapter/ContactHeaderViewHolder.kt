/*
 * Shows the first character of a header entry's contact name as its section label, so "Bob" shows
 * "B". The text view is looked up once when the holder is created, and a null model or an empty
 * name sets empty text.
 */
package com.teltevik.world.contacts.adapter

import android.view.View
import android.widget.TextView
import com.teltevik.world.R
import com.teltevik.world.contacts.ContactsListener
import com.teltevik.world.contacts.model.ContactAdapterModel

class ContactHeaderViewHolder(item: View) : BaseContactViewHolder(item) {

    private lateinit var headerTextView: TextView

    init {
        headerTextView = itemView.findViewById(R.id.headerTextView)
    }

    //region BaseContactViewHolder
    override fun setData(adapterModel: ContactAdapterModel, listener: ContactsListener) {
        with(adapterModel.contactModel) {
            headerTextView.text =
                if (this?.name.isNullOrEmpty()) "" else this?.name?.substring(0, 1)
        }
    }
    //endregion
}
