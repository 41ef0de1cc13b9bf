/*
 * Fills a RecyclerView with a mixed list of header and contact rows and names each row's
 * fast-scroll section. The list set through changeData drives everything. getItemViewType reads
 * each entry's own type, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * passes the entry and the shared listener to that holder's setData. While the list is null, the
 * count is zero and no row is built.
 */
package com.teltevik.world.contacts.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.teltevik.world.R
import com.teltevik.world.contacts.ContactsListener
import com.teltevik.world.contacts.model.ContactAdapterModel
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView

class ContactAdapter(
    private val context: Context,
    private val listener: ContactsListener
) : RecyclerView.Adapter<BaseContactViewHolder>(), FastScrollRecyclerView.SectionedAdapter {

    private var contacts: MutableList<ContactAdapterModel>? = null

    companion object {

        const val CONTACT_HEADER_ID = -1
        const val TYPE_CONTACT = 1
        const val TYPE_HEADER = 2
    }

    fun changeData(contacts: MutableList<ContactAdapterModel>?) {
        this.contacts = contacts
        // The whole list is redrawn because no difference against the previous list is computed.
        notifyDataSetChanged()
    }

    //! Creates a new viewholder at runtime.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseContactViewHolder {
        // Any type other than TYPE_CONTACT, not only TYPE_HEADER, gets a header holder.
        return if (viewType == TYPE_CONTACT) {
            getContactViewHolder(parent)
        } else {
            getContactHeaderViewHolder(parent)
        }
    }

    private fun getContactViewHolder(parent: ViewGroup): BaseContactViewHolder {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.contacts_item_layout, parent, false)
        return ContactViewHolder(view)
    }

    private fun getContactHeaderViewHolder(parent: ViewGroup): BaseContactViewHolder {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.contacts_header_item_layout, parent, false)
        return ContactHeaderViewHolder(view)
    }

    override fun getItemViewType(position: Int): Int {
        // Headers appear wherever the caller placed header entries in the list.
        return contacts?.get(position)?.contactAdapterType ?: TYPE_CONTACT
    }

    //! Binds the data in the adapter to the view when creating/updating objects.
    override fun onBindViewHolder(viewHolder: BaseContactViewHolder, position: Int) {
        contacts?.get(position)?.let {
            viewHolder.setData(it, listener)
        }
    }

    //! Returns how many items in the adapter instance.
    //! Never notify the observers in here!!!
    override fun getItemCount(): Int {
        return contacts?.size ?: 0
    }

    override fun getSectionName(position: Int): String {
        // The section is the first character of the name, so "Anna" gives "A". A null model or
        // null name gives an empty string.
        return contacts?.get(position)?.contactModel?.name?.substring(0, 1) ?: ""
    }
}
