/*
 * Shows a list of CallAdapterModel items in a RecyclerView, mixing date header rows and call rows.
 * getItemViewType reads each item's callAdapterType, onCreateViewHolder inflates the matching
 * layout and holder, and onBindViewHolder passes the item and the shared listener to that holder's
 * setData. changeData swaps the list and redraws it.
 */
package com.teltevik.world.recent_calls.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.teltevik.world.R
import com.teltevik.world.recent_calls.CallHistoryListener
import com.teltevik.world.recent_calls.model.CallAdapterModel

class CallHistoryAdapter(
    private val context: Context,
    private val listener: CallHistoryListener
) : RecyclerView.Adapter<BaseCallHistoryViewHolder>() {

    companion object {
        const val TYPE_CALL_LOG = 1
        const val TYPE_HEADER = 2
    }

    /**
     * Null until changeData is first called, so the list then has no rows.
     */
    private var calls: List<CallAdapterModel>? = null

    fun changeData(calls: List<CallAdapterModel>?) {
        this.calls = calls
        // Redraws every row, because no per-item difference is computed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseCallHistoryViewHolder {
        // Any view type other than TYPE_CALL_LOG gets a header holder, not only TYPE_HEADER.
        return if (viewType == TYPE_CALL_LOG)
            getCallHistoryViewHolder(parent)
        else
            getCallHistoryHeaderViewHolder(parent)

    }

    private fun getCallHistoryViewHolder(parent: ViewGroup): BaseCallHistoryViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.call_log_item_layout, parent, false)
        return CallHistoryViewHolder(view)
    }

    private fun getCallHistoryHeaderViewHolder(parent: ViewGroup): BaseCallHistoryViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.call_log_header_item_layout, parent, false)
        return CallHistoryHeaderViewHolder(view)
    }

    /**
     * Falls back to TYPE_CALL_LOG when calls is null, though getItemCount then reports 0 rows.
     */
    override fun getItemViewType(position: Int): Int =
        calls?.get(position)?.callAdapterType ?: TYPE_CALL_LOG

    override fun getItemCount(): Int = calls?.size ?: 0

    override fun onBindViewHolder(holder: BaseCallHistoryViewHolder, position: Int) {
        calls?.get(position)?.let { call -> holder.setData(call, listener) }
    }
}
