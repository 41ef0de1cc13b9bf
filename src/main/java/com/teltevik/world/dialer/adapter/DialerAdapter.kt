/*
 * Feeds a RecyclerView from a list of contacts that can be replaced. changeData swaps the list and
 * forces a full redraw. Each row is inflated from contacts_item_layout into a DialerViewHolder.
 * Binding hands that row's contact and the shared ContactsListener to the holder.
 */
package com.teltevik.world.dialer.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.teltevik.world.R
import com.teltevik.world.contacts.ContactsListener
import com.teltevik.world.contacts.model.ContactModel

class DialerAdapter(private val context: Context,
                    private val listener: ContactsListener) : RecyclerView.Adapter<DialerViewHolder>() {

    /**
     * Null until changeData is first called, and getItemCount then reports 0, so no row is bound.
     */
    private var contacts: List<ContactModel>? = null

    fun changeData(contacts: List<ContactModel>?) {
        this.contacts = contacts
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DialerViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.contacts_item_layout, parent, false)
        return DialerViewHolder(v)
    }

    override fun onBindViewHolder(holder: DialerViewHolder, position: Int) {
        this.contacts?.let { list ->
            list[position]?.let {
                holder.setData(it, listener)
            }
        }
    }

    override fun getItemCount(): Int {
        return contacts?.size ?: 0
    }
}
