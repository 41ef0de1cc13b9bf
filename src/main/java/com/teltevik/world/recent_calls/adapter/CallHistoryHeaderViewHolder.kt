/*
 * Binds a header row that shows a date group label and ignores the call record and listener.
 */
package com.teltevik.world.recent_calls.adapter

import android.view.View
import android.widget.TextView

import com.teltevik.world.R
import com.teltevik.world.recent_calls.CallHistoryListener
import com.teltevik.world.recent_calls.model.CallAdapterModel

class CallHistoryHeaderViewHolder(item: View) : BaseCallHistoryViewHolder(item) {

    private val headerTextView: TextView = itemView.findViewById(R.id.headerTextView)

    override fun setData(adapterModel: CallAdapterModel, listener: CallHistoryListener) {
        // A null dateGroup leaves the text from this holder's previous binding in place.
        adapterModel.dateGroup?.let {
            headerTextView.text = it
        }
    }
}
