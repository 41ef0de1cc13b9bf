/*
 * Shows the recent-calls list and drives the path from tapping an entry to placing a call.
 * onViewCreated obtains RecentCallsViewModel and observes its adapter rows, then builds the
 * adapter and asks the view model to load the log. Each emission either replaces the adapter data
 * or shows the empty-history text. makeCall opens CallInfoDialog for the tapped entry, and
 * callUser, from CallInfoListener, starts CallActivity for a result. When that activity returns,
 * the log is fetched again.
 */
package com.teltevik.world.recent_calls

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.teltevik.world.TelteVikFragment
import com.teltevik.world.R
import com.teltevik.world.call.activity.CallActivity
import com.teltevik.world.call_info.CallInfoDialog
import com.teltevik.world.call_info.CallInfoListener
import com.teltevik.world.call_info.CallInfoModel
import com.teltevik.world.dataprovider.database.entity.CallLogModel
import com.teltevik.world.recent_calls.adapter.CallHistoryAdapter
import com.teltevik.world.recent_calls.model.CallAdapterModel
import com.teltevik.world.view.TextViewWithImages

class RecentCallsFragment : TelteVikFragment(), CallHistoryListener, CallInfoListener {

    /**
     * Assigned in onViewCreated; the nullable type lets onActivityResult and initCallLog skip work
     * if it is absent.
     */
    private var viewModel: RecentCallsViewModel? = null
    private lateinit var callsRecyclerView: RecyclerView
    private lateinit var callsAdapter: CallHistoryAdapter
    private lateinit var noHistoryTextView: TextViewWithImages

    companion object {
        const val TAG = "RecentCallsFragment"
        /**
         * Request code that matches the CallActivity result to this fragment in onActivityResult.
         */
        const val START_CALL_KEY = 18

        fun newInstance(): RecentCallsFragment {
            return RecentCallsFragment()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoping the view model to this fragment keeps it and its last list across configuration
        // changes. Observing with viewLifecycleOwner stops delivery once the view is destroyed.
        viewModel = ViewModelProvider(this).get(RecentCallsViewModel::class.java).also {
            it.callsAdapterLiveData.observe(viewLifecycleOwner) { callsList ->
                updateCallHistoryList(callsList)
            }
        }
        // callsAdapter is only assigned inside initCallLog, so that must happen before the first
        // list reaches updateCallHistoryList.
        initCallLog()
    }

    private fun updateCallHistoryList(callsList: List<CallAdapterModel>?) {
        // A null or empty list leaves the adapter's previous rows in place and only shows the
        // empty-state text.
        if (!callsList.isNullOrEmpty()) {
            callsAdapter.changeData(callsList)
            noHistoryTextView.visibility = View.GONE
        } else {
            noHistoryTextView.visibility = View.VISIBLE
        }
    }

    override fun initialiseUIComponents(view: View) {
        callsRecyclerView = view.findViewById(R.id.callsRecyclerView)
        noHistoryTextView = view.findViewById(R.id.noHistoryTextView)
        callsRecyclerView.layoutManager = LinearLayoutManager(context)
    }

    override fun getFragmentLayout(): Int {
        return R.layout.fragment_recent_calls
    }

    override fun setupListeners(view: View) {
    }

    override fun callUser(callInfoModel: CallInfoModel) {
        val intent = Intent(context, CallActivity::class.java)
        intent.putExtra("call_info_key", callInfoModel)
        startActivityForResult(intent, START_CALL_KEY)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The log is refetched after CallActivity returns with any result code, so a newly made
        // call shows up.
        if (requestCode == START_CALL_KEY) {
            context?.let {
                viewModel?.fetchCallLog(it)
            }
        }
    }

    override fun makeCall(callModel: CallLogModel) {
        val callInfo = CallInfoModel(callModel)
        with (CallInfoDialog.newInstance(callInfo)) {
            setTargetFragment(this@RecentCallsFragment, 0)
            // If the fragment has no activity, return exits makeCall without showing the dialog.
            show(this@RecentCallsFragment.activity?.supportFragmentManager ?: return, "CallInfoDialog");
        }
    }

    private fun initCallLog() {
        // Nothing is set up without a context. The adapter receives this fragment as its
        // CallHistoryListener, which routes taps back to makeCall.
        context?.let {
            callsAdapter = CallHistoryAdapter(it, this)
            callsRecyclerView.adapter = callsAdapter
            viewModel?.fetchCallLog(it)
        }
    }
}
