/*
 * Shows a confirmation dialog before a call with the contact's name, photo, number, country flag,
 * credit balance, per-minute price and the talking time that balance buys. The CallInfoModel
 * arrives in the arguments bundle built by newInstance. onViewCreated turns the number into E.164
 * form in formattedNumber, binds the views, may attach a native ad chosen by a remote config key,
 * and then fills the views. The price is looked up off the main thread in rateJob, and its result
 * decides whether the call button places the call through the listener found in onCreate or opens
 * the credit screen.
 */
package com.teltevik.world.call_info

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.appodeal.ads.Appodeal
import com.appodeal.ads.NativeAd
import com.appodeal.ads.NativeCallbacks
import com.appodeal.ads.native_ad.views.NativeAdViewContentStream
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.teltevik.world.PreferenceUtility
import com.teltevik.world.R
import com.teltevik.world.contacts.ContactUtility
import com.teltevik.world.dataprovider.DataProvider
import com.teltevik.world.home.HomeActivity
import com.teltevik.world.utils.CountryUtils
import com.teltevik.world.utils.PhoneNumberUtils
import com.teltevik.world.utils.TimeUtils
import com.teltevik.world.view.BaseDialogFragment
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The host must implement CallInfoListener, as either the target fragment or the activity, and the
 * low-credit path also casts the activity to HomeActivity.
 */
class CallInfoDialog : BaseDialogFragment() {

    private lateinit var callInfoModel: CallInfoModel
    private lateinit var listener: CallInfoListener
    private lateinit var nameTextView: TextView
    private lateinit var photoImageView: ImageView
    private lateinit var numberTextView: TextView
    private lateinit var countryTextView: TextView
    private lateinit var countryImageView: ImageView
    private lateinit var callButton: LinearLayout
    private lateinit var cancelButton: TextView
    private lateinit var rateTextView: TextView
    private lateinit var creditStatusTextView: TextView
    private lateinit var talkingTimeTextView: TextView
    private lateinit var callButtonText: TextView
    private lateinit var mincallTextView: TextView
    private lateinit var callButtonSpinner: ProgressBar
    private lateinit var callButtonPhone: ImageView
    /**
     * Holds the price lookup started in showRate so that onDestroyView can cancel it, because its
     * scope is not tied to the fragment's lifecycle.
     */
    private var rateJob: Job? = null
    /**
     * Set in onViewCreated before any view is filled; both the price lookup and the country lookup
     * read it, so it must be assigned before showData runs.
     */
    lateinit var formattedNumber: String

    companion object {
        const val TAG = "CallInfoDialog"
        private const val KEY_CALL_INFO = "call_info_key"

        /**
         * The only place here that writes KEY_CALL_INFO; onViewCreated reads that key back with
         * !!, so the dialog is expected to be created through this method.
         */
        fun newInstance(
            callInfoModel: CallInfoModel
        ): CallInfoDialog {
            val callInfoDialog = CallInfoDialog()
            val bundle = Bundle()
            bundle.putParcelable(KEY_CALL_INFO, callInfoModel)
            callInfoDialog.arguments = bundle
            return callInfoDialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The target fragment takes precedence over the activity; if neither implements
        // CallInfoListener, listener stays uninitialised.
        if (targetFragment != null && targetFragment is CallInfoListener) {
            listener = targetFragment as CallInfoListener
        } else if (activity is CallInfoListener) {
            listener = activity as CallInfoListener
        }
    }

    private fun setupAppodeal(rootView: View) {
        // The callbacks are registered before the ad is fetched, so a failure, expiry or completed
        // display of the ad restores the normal call button.
        Appodeal.setNativeCallbacks(object : NativeCallbacks {
            override fun onNativeLoaded() {}
            override fun onNativeFailedToLoad() {
                enableCallButton()
            }

            override fun onNativeShown(nativeAd: NativeAd) {
                enableCallButton()
            }

            override fun onNativeShowFailed(nativeAd: NativeAd) {
                enableCallButton()
            }

            override fun onNativeClicked(nativeAd: NativeAd) {}
            override fun onNativeExpired() {
                enableCallButton()
            }
        })

        // Asks for at most one ad; with none available, nothing is added and the container stays
        // empty.
        val nativeAds: List<NativeAd> = Appodeal.getNativeAds(1)
        if (nativeAds.isEmpty()) {
            return
        }
        val nativeAd: NativeAd = nativeAds[0]

        val nativeAdView = NativeAdViewContentStream(context, nativeAd)
        val appodealAdView: RelativeLayout = rootView.findViewById(R.id.appodealView)
        appodealAdView.addView(nativeAdView)
    }

    private fun enableCallButton() {
        // Acts only on a disabled button. Because enableCreditsButton leaves the button enabled, a
        // later ad callback does not turn the credit-purchase look back into the call look.
        if (!callButton.isEnabled) {
            callButton.setBackgroundResource(R.drawable.call_button_background)
            callButton.setEnabled(true)
            callButtonPhone.visibility = View.VISIBLE
            callButtonSpinner.visibility = View.GONE
            callButtonText.visibility = View.GONE
            mincallTextView.visibility = View.GONE
        }
    }
    /**
     * Switches the button to the top-up look: the phone icon and spinner are hidden, and the
     * button text and minimum-call hint are shown.
     */
    private fun enableCreditsButton() {
        callButton.setBackgroundResource(R.drawable.end_call_background)
        callButton.setEnabled(true)
        callButtonSpinner.visibility = View.GONE
        callButtonPhone.visibility = View.GONE
        callButtonText.visibility = View.VISIBLE
        mincallTextView.visibility = View.VISIBLE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.call_info_layout, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            callInfoModel = it.getParcelable<CallInfoModel>(KEY_CALL_INFO)!!
        }
        // An empty number, or a fragment no longer attached, closes the dialog before any view is
        // bound.
        if (callInfoModel.phoneNumber.isNullOrEmpty() || context == null) {
            dismiss()
            return
        }
        formattedNumber = PhoneNumberUtils.getFormattedNumber(
            requireContext(),
            callInfoModel.phoneNumber!!, PhoneNumberUtils.PHONE_NUMBER_FORMAT_E164
        )
        // Must run before showData, which writes into the views looked up here.
        initViews(view)
        Firebase.remoteConfig.fetchAndActivate()

        // getString reads whatever values are active at this moment, while the fetch started on
        // the line above finishes asynchronously; only "APPODEAL" shows the container and sets up
        // the ad.
        when (Firebase.remoteConfig.getString("ad_provider_native")) {
            "APPODEAL" -> {
                view.findViewById<RelativeLayout>(R.id.appodealView).visibility = View.VISIBLE
                setupAppodeal(view)
            }
        }

        showData()
        setListeners()
    }

    private fun showData() {
        showCallInfo()
        showRate()
    }

    private fun showRate() {
        // If no stored prefix matches, rate stays null, and the rate text, the talking time and
        // the call button's click handler are all left unset.
        rateJob = CoroutineScope(Dispatchers.Main).launch {
            val rate = withContext(Dispatchers.Default) {
                // Prices are looked up by the E.164 digits without the leading plus: the longest
                // stored area code they start with. The lookup runs on Dispatchers.Default, and the
                // views are only updated back on Main.
                val digits = formattedNumber.replace("+", "")
                // For example, the digits "447700" try "447700", then "44770", and so on down to
                // "4", stopping at the first prefix that has pricing.
                val priceListDao = DataProvider.getInstance()?.database?.priceListDao()
                (digits.length downTo 1).firstNotNullOfOrNull { priceListDao?.getPricingForNumber(digits.substring(0, it)) }?.rate
            }
            rate?.run {
                rateTextView.text = getRateString(this)
                showTalkingTime(this.toDouble())
            }
        }
    }

    /**
     * The rate is treated as credit per second: credit divided by rate gives seconds. With a
     * credit of 120 and a rate of 0.5, callFinalTime is 240.0, and if the minimum duration is 300,
     * the button sends the user to buy credit instead of calling.
     */
    private fun showTalkingTime(rate: Double) {
        context?.let { ctx ->
            val talkingTimePartOne = ctx.getString(R.string.talking_time)
            val fullTalkingTime =
                talkingTimePartOne + " " + calculateTalkingTime(PreferenceUtility.getCreditStatus(ctx), rate)
            val spannableTalkingTime = SpannableStringBuilder(fullTalkingTime)
            val callFinalTime = PreferenceUtility.getCreditStatus(ctx) / rate
            val minCallTime = PreferenceUtility.getMinDuration(ctx)
            if (callFinalTime < minCallTime) {
                enableCreditsButton()
                // Assumes the hosting activity is a HomeActivity.
                callButton.setOnClickListener {
                    (getActivity() as HomeActivity).showCreditScreen()
                    dismiss()
                }
            } else {
                callButton.setOnClickListener {
                    listener.callUser(callInfoModel)
                    dismiss()
                }
            }
            val talkingTimeTimeLength = fullTalkingTime.length
            // The bold span starts at the end of the label, so it covers the space and the
            // formatted time.
            spannableTalkingTime.setSpan(
                StyleSpan(Typeface.BOLD),
                talkingTimePartOne.length, talkingTimeTimeLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            talkingTimeTextView.text = spannableTalkingTime
        }
    }

    private fun calculateTalkingTime(creditStatus: Int, rate: Double): String {
        // Int divided by Double gives a Double, and toInt truncates it, so 100 / 0.3 = 333.33
        // becomes 333 seconds.
        return TimeUtils.formatSeconds((creditStatus / rate).toInt())
    }

    /**
     * Returns null when the fragment has no context, which leaves the TextView empty.
     */
    private fun getRateString(rate: String): SpannableStringBuilder? {
        var spannableRate: SpannableStringBuilder? = null
        // Per-minute rate rounded to two decimals
        val finalRatePerMinute = ((rate.toDouble() * 60).toFloat() / 0.01f).roundToInt() / 100.0
        context?.let { ctx ->
            val ratePartOne = ctx.getString(R.string.rate)
            val ratePartThree = ctx.getString(R.string.credit_per_min)
            val fullRateString = ratePartOne + " " + finalRatePerMinute + " " + ratePartThree
            spannableRate = SpannableStringBuilder(fullRateString)
            // The bold range runs from the end of the first label to the start of the unit label,
            // which covers the number and the spaces on either side of it.
            val rateTimeLength = fullRateString.length - ratePartThree.length
            spannableRate?.setSpan(
                StyleSpan(Typeface.BOLD),
                ratePartOne.length, rateTimeLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        return spannableRate
    }

    private fun showCallInfo() {
        nameTextView.text = callInfoModel.name
        numberTextView.text = callInfoModel.phoneNumber
        setUserPhoto(callInfoModel)
        setupCreditStatus()
        setupCountry()
    }

    private fun setupCountry() {
        context?.let { ctx ->
            val countryId = PhoneNumberUtils.parseCountryCode(ctx, formattedNumber)
            val flagRes: Int = CountryUtils.getCountryFlag(ctx, countryId)
            countryImageView.setImageResource(flagRes)
            countryTextView.text = CountryUtils.getCountryName(ctx, countryId)
        }
    }

    private fun setupCreditStatus() {
        // requireContext throws if the fragment is detached, before the null-safe context check
        // below.
        val creditStatus = PreferenceUtility.getCreditStatus(requireContext()).toString()
        context?.let { ctx ->
            val fullStatus = ctx.getString(R.string.my_credit) + " $creditStatus"
            val spannableBalance = SpannableStringBuilder(fullStatus)
            val creditStatusTimeLength = fullStatus.length
            // Bolds only the trailing characters that hold the balance digits: in a full string of
            // length 20 with a balance of "150", the span is 17 to 20.
            spannableBalance.setSpan(
                StyleSpan(Typeface.BOLD),
                creditStatusTimeLength - creditStatus.length,
                creditStatusTimeLength,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            creditStatusTextView.text = spannableBalance
        }
    }

    private fun initViews(rootView: View) {
        callButton = rootView.findViewById(R.id.callButton)
        callButton.setEnabled(true)
        callButtonPhone = rootView.findViewById(R.id.callButtonPhone)
        callButtonText = rootView.findViewById(R.id.callButtonText)
        callButtonSpinner = rootView.findViewById(R.id.callButtonSpinner)
        mincallTextView = rootView.findViewById(R.id.mincallTextView)
        cancelButton = rootView.findViewById(R.id.cancelTextView)
        creditStatusTextView = rootView.findViewById(R.id.creditStatusTextView)
        talkingTimeTextView = rootView.findViewById(R.id.talkingTimeTextView)
        nameTextView = rootView.findViewById(R.id.nameTextView)
        photoImageView = rootView.findViewById(R.id.photoImageView)
        numberTextView = rootView.findViewById(R.id.numberTextView)
        countryImageView = rootView.findViewById(R.id.countryImageView)
        countryTextView = rootView.findViewById(R.id.countryTextView)
        rateTextView = rootView.findViewById(R.id.rateTextView)
    }

    private fun setUserPhoto(callInfoModel: CallInfoModel) {
        // Takes the context from the ImageView, so the photo does not depend on the fragment still
        // being attached.
        val context = photoImageView.context

        val photoUri = callInfoModel.photoUri
        // A null or empty URI falls back to a drawable built from the contact's name; otherwise
        // Glide loads the photo with a circular crop.
        if (photoUri.isNullOrEmpty()) {
            val drawable = ContactUtility.getInitialsDrawable(context, callInfoModel.name)
            photoImageView.setImageDrawable(drawable)
            return
        }
        Glide.with(context)
            .load(callInfoModel.photoUri)
            .apply(RequestOptions.circleCropTransform())
            .into(photoImageView)
    }

    private fun setListeners() {
        cancelButton.setOnClickListener { dismiss() }
    }

    /**
     * A closed dialog takes no more ad callbacks or price lookup results.
     */
    override fun onDestroyView() {
        // The anonymous callbacks object calls enableCallButton on this fragment, so clearing it
        // drops that reference to the dialog and its views.
        Appodeal.setNativeCallbacks(null)
        rateJob?.cancel()
        super.onDestroyView()
    }
}
