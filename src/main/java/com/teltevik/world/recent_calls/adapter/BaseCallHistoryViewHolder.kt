/*
 * Common parent of the call history rows, so the adapter can bind any row kind through one setData
 * call with the model and listener.
 */
package com.teltevik.world.recent_calls.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.teltevik.world.recent_calls.CallHistoryListener
import com.teltevik.world.recent_calls.model.CallAdapterModel

abstract class BaseCallHistoryViewHolder(item: View) : RecyclerView.ViewHolder(item) {
    abstract fun setData(adapterModel: CallAdapterModel, listener: CallHistoryListener)
}
