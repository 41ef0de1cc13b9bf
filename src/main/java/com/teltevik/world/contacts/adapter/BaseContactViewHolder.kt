/*
 * Gives header and contact rows one holder type, so the adapter binds both through the same
 * setData call.
 */
package com.teltevik.world.contacts.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.teltevik.world.contacts.ContactsListener
import com.teltevik.world.contacts.model.ContactAdapterModel

abstract class BaseContactViewHolder(item: View) : RecyclerView.ViewHolder(item) {

    abstract fun setData(adapterModel: ContactAdapterModel, listener: ContactsListener)
}
