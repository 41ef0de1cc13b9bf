/*
 * Shows the credits just added and the resulting credit status after a purchase or an ad reward,
 * and closes when confirm is tapped. The values travel in the fragment arguments built by
 * newInstance. onViewCreated reads them back before initViews, setupListeners and showData run, in
 * that order, because initViews chooses the description from the mode and showData needs the
 * stored strings. The view model is created but holds nothing.
 */
package com.teltevik.world.credit.dialog

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.teltevik.world.R
import com.teltevik.world.view.BaseDialogFragment

class CreditsRewardDialog : BaseDialogFragment() {

    companion object {
        const val TAG = "CreditsRewardDialog"

        private const val CREDITS_ADDED_KEY = "credits_added_key"
        private const val CREDITS_STATUS_KEY = "credits_status_key"
        private const val DIALOG_MODE_KEY = "dialog_mode_key"

        const val IN_APP_PURCHASE_MODE = 1
        const val ADS_REWARD_MODE = 2

        /**
         * Values go into a Bundle rather than constructor fields so the framework can restore them
         * when it recreates the fragment.
         */
        fun newInstance(creditsAdded: String, creditStatus: String, mode: Int): CreditsRewardDialog {
            val fragment = CreditsRewardDialog()
            val args = Bundle()
            args.putString(CREDITS_ADDED_KEY, creditsAdded)
            args.putString(CREDITS_STATUS_KEY, creditStatus)
            args.putInt(DIALOG_MODE_KEY, mode)

            fragment.arguments = args

            return fragment
        }
    }

    private lateinit var viewModel: CreditsRewardViewModel

    private lateinit var creditsAdded: String
    private lateinit var creditStatus: String
    /**
     * Stays at purchase mode if no arguments are set; a mode other than the two constants leaves
     * the description text as inflated.
     */
    private var dialogMode: Int = IN_APP_PURCHASE_MODE

    private lateinit var creditStatusTextView: TextView
    private lateinit var creditsAmountTextView: TextView
    private lateinit var descriptionTextView: TextView
    private lateinit var confirmButton: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(CreditsRewardViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.credits_reward_layout, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.let {
            dialogMode = it.getInt(DIALOG_MODE_KEY)
            // Both strings must be in the arguments, since the non-null assertions throw
            // otherwise.
            creditsAdded = it.getString(CREDITS_ADDED_KEY)!!
            creditStatus = it.getString(CREDITS_STATUS_KEY)!!
        }

        initViews(view)
        setupListeners()
        showData()
    }

    private fun showData() {
        creditsAmountTextView.text = creditsAdded
        // Skipped when the fragment has no context, in which case the status view keeps its
        // inflated text.
        context?.let {
            val text = "${it.getString(R.string.my_credit)} $creditStatus"

            // Bold the trailing credit status part
            val spannable = SpannableStringBuilder(text)
            // The span starts at the text length minus the status length, so only the trailing
            // status is bolded; for example, with a label "Balance" and status "120", the text
            // "Balance 120" has length 11 and the span covers 8 to 11.
            spannable.setSpan(
                StyleSpan(Typeface.BOLD), (text.length - creditStatus.length), text.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            creditStatusTextView.text = spannable
        }
    }

    private fun setupListeners() {
        confirmButton.setOnClickListener {
            dismiss()
        }
    }

    private fun initViews(rootView: View) {
        creditStatusTextView = rootView.findViewById(R.id.creditStatusTextView)
        creditsAmountTextView = rootView.findViewById(R.id.creditsAmountTextView)
        descriptionTextView = rootView.findViewById(R.id.descriptionTextView)
        confirmButton = rootView.findViewById(R.id.confirmButton)

        if (dialogMode == IN_APP_PURCHASE_MODE) {
            descriptionTextView.text = getString(R.string.you_received)
        } else if(dialogMode == ADS_REWARD_MODE) {
            descriptionTextView.text = getString(R.string.you_won)
        }
    }
}
