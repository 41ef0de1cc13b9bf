/*
 * Loads the stored call log off the main thread and turns it into a flat list of rows for the
 * recent-calls adapter. In that list, each run of calls that share a formatted date is preceded by
 * a header row. fetchCallLog launches on a Main-dispatcher scope and reads all logs on
 * Dispatchers.Default. It then builds the rows back on Main and publishes them through
 * callsAdapterLiveData. callHistory holds the last loaded list between those steps.
 */
package com.teltevik.world.recent_calls

import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.teltevik.world.dataprovider.DataProvider
import com.teltevik.world.dataprovider.database.entity.CallLogModel
import com.teltevik.world.recent_calls.adapter.CallHistoryAdapter
import com.teltevik.world.recent_calls.model.CallAdapterModel
import com.teltevik.world.utils.DateUtils

import java.util.Date

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RecentCallsViewModel : ViewModel() {
    /**
     * Here coroutineContext resolves to the private getter below, which returns Dispatchers.Main.
     * Code after withContext therefore runs on the main thread and may set LiveData.value
     * directly.
     */
    private val scope = CoroutineScope(coroutineContext)
    private var callHistory: List<CallLogModel>? = null
    val callsAdapterLiveData = MutableLiveData<List<CallAdapterModel>>()

    fun fetchCallLog(context: Context) {
        scope.launch {
            callHistory = withContext(Dispatchers.Default) {
                // A null anywhere along this chain yields null, and then showCallLog publishes
                // nothing.
                DataProvider.getInstance()?.database?.callLogDao()?.loadAllCallLogs()
            }

            showCallLog(context)
        }
    }

    private fun showCallLog(context: Context) {
        if (callHistory != null) {
            callsAdapterLiveData.value = prepareCallHistoryAdapterModel(context, callHistory!!)
        }
    }

    private fun prepareCallHistoryAdapterModel(context: Context, calls: List<CallLogModel>): List<CallAdapterModel> {
        val callAdapterList = ArrayList<CallAdapterModel>()
        if (calls.isNotEmpty()) {
            // Seeding from the first call makes the list open with a header. Rows keep the order
            // the DAO returns, and a new header is added only where the formatted date differs
            // from the previous call. For example, dates formatting to A, A, B give: header A,
            // call, call, header B, call.
            var startingDate = getDate(context, calls[0].date)

            addHeader(callAdapterList, startingDate)

            calls.forEach { call ->
                val newDate = getDate(context, call.date)

                if (newDate == startingDate) {
                    addCall(callAdapterList, call)
                } else {
                    startingDate = getDate(context, call.date)
                    addHeader(callAdapterList, startingDate)
                    addCall(callAdapterList, call)
                }
            }
        }

        return callAdapterList
    }

    private fun addCall(callAdapterList: ArrayList<CallAdapterModel>, call: CallLogModel) {
        val callAdapterModel = CallAdapterModel(
            CallHistoryAdapter.TYPE_CALL_LOG, call, null
        )
        callAdapterList.add(callAdapterModel)
    }

    private fun addHeader(callAdapterList: ArrayList<CallAdapterModel>, startingDate: String?) {
        val callAdapterModel = CallAdapterModel(
            CallHistoryAdapter.TYPE_HEADER, null, startingDate
        )
        callAdapterList.add(callAdapterModel)
    }

    /**
     * Grouping compares these formatted strings, so two calls share a header whenever DateUtils
     * formats their dates identically.
     */
    private fun getDate(context: Context, dateInMils: Long): String {
        val date = Date(dateInMils)
        return DateUtils.getFormattedDateString(context, date)
    }

    private val coroutineContext: CoroutineContext
        get() = Dispatchers.Main
}
