/*
 * Shows a summary after a call ends: the contact's name, photo and number, plus the call's
 * duration and start time. The credits used and left appear once a CallEvent arrives over
 * EventBus. Both models arrive as intent extras written by showEndScreen, and onCreate reads them
 * before any text is set. A Firebase Remote Config key decides whether an Appodeal native ad is
 * placed in its container. The done button and the back key both finish with RESULT_OK.
 */
package com.teltevik.world.end_call_screen

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.appodeal.ads.Appodeal
import com.appodeal.ads.NativeAd
import com.appodeal.ads.NativeCallbacks
import com.appodeal.ads.native_ad.views.NativeAdViewContentStream
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.teltevik.world.TelteVikActivity
import com.teltevik.world.R
import com.teltevik.world.call.SipCallModel
import com.teltevik.world.call_info.CallInfoModel
import com.teltevik.world.contacts.ContactUtility
import com.teltevik.world.event.CallEvent
import com.teltevik.world.utils.CallUtils
import com.teltevik.world.utils.DateUtils
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig

import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EndCallActivity : TelteVikActivity() {

    private lateinit var photoImageView: ImageView
    private lateinit var doneTextView: TextView
    private lateinit var nameTextView: TextView
    private lateinit var numberTextView: TextView
    private lateinit var usedCreditStatusTextView: TextView
    private lateinit var leftCreditStatusTextView: TextView
    private lateinit var callDurationTextView: TextView
    private lateinit var callTimeStampTextView: TextView

    /**
     * Supplies the call duration and the connect timestamp, and is set once in onCreate from the
     * intent.
     */
    private lateinit var sipCallModel: SipCallModel
    private lateinit var callInfoModel: CallInfoModel

    override fun getApplicationLayout(): Int {
        return R.layout.activity_end_call_layout
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws if an extra is missing, so this screen must be started through
        // showEndScreen or by an intent that carries both keys.
        sipCallModel = intent.getParcelableExtra(SIP_CALL_MODEL)!!
        callInfoModel = intent.getParcelableExtra(CALL_INFO_MODEL)!!
        // Writes to lateinit views, which must already be bound by initialiseUIComponents, because
        // reading an unbound lateinit field throws.
        setCallData()
        // fetchAndActivate completes later, so the getString below reads whatever values are
        // active at this moment, and a freshly fetched value may only apply on a later launch.
        Firebase.remoteConfig.fetchAndActivate()
        val adsProvider = Firebase.remoteConfig.getString("ad_provider_native")
        // Only the exact value "APPODEAL" shows the ad container; any other value leaves the
        // container as the layout declares it.
        when (adsProvider) {
            "APPODEAL" -> {
                val container = findViewById<RelativeLayout>(R.id.appodealView)
                container.visibility = View.VISIBLE
                setupAppodeal()
            }
        }
    }

    private fun setupAppodeal() {
        // The callbacks are registered before the ad is requested. A failure, an expiry or a
        // successful show each reveals the done button, which initialiseUIComponents has already
        // made visible.
        Appodeal.setNativeCallbacks(object : NativeCallbacks {
            override fun onNativeLoaded() {

            }

            override fun onNativeFailedToLoad() {
                doneTextView.visibility = View.VISIBLE
            }

            override fun onNativeShown(ad: NativeAd) {
                doneTextView.visibility = View.VISIBLE
            }

            override fun onNativeShowFailed(ad: NativeAd) {
                doneTextView.visibility = View.VISIBLE
            }

            override fun onNativeClicked(ad: NativeAd) {

            }

            override fun onNativeExpired() {
                doneTextView.visibility = View.VISIBLE
            }

        }
        )

        // Requests one native ad. If the list comes back empty, the method returns early and the
        // container stays shown but empty.
        val nativeAds = Appodeal.getNativeAds(1)
        if (nativeAds.isEmpty()) {
            return
        }

        val nativeAd = nativeAds[0]
        val contentStream = NativeAdViewContentStream(this, nativeAd)
        val container = findViewById<RelativeLayout>(R.id.appodealView)
        container.addView(contentStream)
    }

    /**
     * Builds each credit line as "label: value" and bolds only the value. For example, with label
     * "Used" and value "3" the text is "Used: 3", which is 7 characters, so the span runs from 7 −
     * 1 = 6 to 7. Both lines are made visible only here.
     */
    private fun setUserCreditData(usedCredits: String, leftCredits: String) {
        val usedCreditsText = getString(R.string.credits_used) + ": " + usedCredits

        val statusSpannable = SpannableStringBuilder(usedCreditsText)
        val boldSpan = StyleSpan(Typeface.BOLD)
        val stateBegin: Int = usedCreditsText.length - usedCredits.length
        statusSpannable.setSpan(boldSpan, stateBegin, usedCreditsText.length, SPAN_EXCLUSIVE_EXCLUSIVE)

        usedCreditStatusTextView.visibility = View.VISIBLE
        usedCreditStatusTextView.text = statusSpannable

        val leftCreditsText = getString(R.string.credits_left) + ": " + leftCredits

        val leftStatusSpannable = SpannableStringBuilder(leftCreditsText)
        val leftBoldSpan = StyleSpan(Typeface.BOLD)
        val leftStateBegin: Int = leftCreditsText.length - leftCredits.length
        leftStatusSpannable.setSpan(leftBoldSpan, leftStateBegin, leftCreditsText.length, SPAN_EXCLUSIVE_EXCLUSIVE)

        leftCreditStatusTextView.visibility = View.VISIBLE
        leftCreditStatusTextView.text = leftStatusSpannable
    }

    private fun setCallData() {
        nameTextView.text = callInfoModel.name
        setUserPhoto(callInfoModel.photoUri, callInfoModel.name)
        numberTextView.text = callInfoModel.phoneNumber

        setupCallDuration()
        setupCallTimeStamp()
    }

    /**
     * Makes the same choice as the dialer rows: Glide with a circular crop for a non-empty URI,
     * and an initials drawable otherwise.
     */
    private fun setUserPhoto(photoUri: String?, userName: String?) {
        val context = photoImageView.context
        if (photoUri?.isNotEmpty() == true) {
            Glide.with(context)
                    .load(photoUri)
                    .apply(RequestOptions.circleCropTransform())
                    .into(photoImageView)
        } else {
            val initialsDrawable: Drawable = ContactUtility.getInitialsDrawable(context, userName)
            photoImageView.setImageDrawable(initialsDrawable)
        }
    }

    override fun setupListeners() {
        doneTextView.setOnClickListener {
            // Goes through onBackPressed so that the button and the back key end with the same
            // result.
            onBackPressed()
        }
    }

    override fun initialiseUIComponents() {
        photoImageView = findViewById(R.id.photoImageView)
        doneTextView = findViewById(R.id.doneTextView)
        // Shown from the start, so the screen can be closed even if no ad callback ever fires.
        doneTextView.visibility = View.VISIBLE
        nameTextView = findViewById(R.id.nameTextView)
        numberTextView = findViewById(R.id.numberTextView)
        usedCreditStatusTextView = findViewById(R.id.usedCreditStatusTextView)
        leftCreditStatusTextView = findViewById(R.id.leftCreditStatusTextView)
        callDurationTextView = findViewById(R.id.callDurationTextView)
        callTimeStampTextView = findViewById(R.id.callTimeStampTextView)
    }

    private fun setupCallDuration() {
        // The raw duration comes from CallUtils.getCallDuration on the call model, and
        // DateUtils.formatCallDuration turns it into text.
        val callDuration = DateUtils.formatCallDuration(CallUtils.getCallDuration(sipCallModel))
        val callDurationText = getString(R.string.outgoing_call_duration) + ": " + callDuration
        val spannable = SpannableStringBuilder(callDurationText)
        val boldSpan = StyleSpan(Typeface.BOLD)
        // Bolds only the duration after "label: ", as on the credit lines.
        val stateBegin: Int = callDurationText.length - callDuration.length
        spannable.setSpan(boldSpan, stateBegin, callDurationText.length, SPAN_EXCLUSIVE_EXCLUSIVE)

        callDurationTextView.text = spannable
    }

    private fun setupCallTimeStamp() {
        val formattedDate = getFormattedCallDate()
        val formattedTime = getFormattedCallTime()
        // Kotlin concatenation of a String? writes "null" for a missing part, so if the date or
        // time format returns null, that word appears in its place.
        callTimeStampTextView.text = formattedDate + " " + getString(R.string.at) + " " + formattedTime
    }

    private fun getFormattedCallDate(): String? {
        val sdf = "dd. MMM"
        // Date reads connectTimestamp as milliseconds since the epoch, and the date and time
        // helpers format that same instant with two different patterns.
        return DateUtils.formatDate(sdf, Date(sipCallModel.connectTimestamp))
    }

    private fun getFormattedCallTime(): String? {
        val sdf = "hh:mm a"
        return DateUtils.formatDate(sdf, Date(sipCallModel.connectTimestamp))
    }

    override fun onBackPressed() {
        // The result is set before finish, so a caller that waits for a result receives RESULT_OK.
        setResult(Activity.RESULT_OK)
        finish()
    }

    companion object {
        const val SIP_CALL_MODEL = "sip_call_model_key"
        const val CALL_INFO_MODEL = "call_info_model_key"

        /**
         * Puts both models under the keys that onCreate requires; leaving either one out makes
         * onCreate throw.
         */
        fun showEndScreen(activity: Activity, call: SipCallModel, callInfoModel: CallInfoModel) {
            val intent = Intent(activity, EndCallActivity::class.java).apply {
                this.putExtra(SIP_CALL_MODEL, call)
                this.putExtra(CALL_INFO_MODEL, callInfoModel)
            }
            activity.startActivity(intent)
        }
    }

    override fun onStart() {
        super.onStart()
        // The subscription lasts only from onStart to onStop, so credit events posted while the
        // screen is not started are not delivered here.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /**
     * Runs on the main thread, where the credit views may be updated. The counts are turned into
     * text with toString, so their format follows the event's field types.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: CallEvent) {
        setUserCreditData(event.creditsUsed.toString(), event.creditsLeft.toString())
    }
}
