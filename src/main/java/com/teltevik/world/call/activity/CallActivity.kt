/*
 * Shows a call screen, optionally preceded by an interstitial ad, then places a SIP call through
 * SipServiceCommand and mirrors the service's reported state into the shared call model. onCreate
 * loads the user, the call info and the formatted number. It then checks the last three call-log
 * entries and either shows an ad or goes straight to setup. setup stamps a local connect time and
 * dials once the record-audio permission is held. Hold, mute and hang-up act on the callId that
 * onCallState stores, so they do nothing until a state update has supplied one.
 */
package com.teltevik.world.call.activity

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.appodeal.ads.Appodeal
import com.appodeal.ads.InterstitialCallbacks
import com.teltevik.world.TelteVikApplication
import com.teltevik.world.PreferenceUtility
import com.teltevik.world.R
import com.teltevik.world.call.CallBEReceiver
import com.teltevik.world.call.CallListener
import com.teltevik.world.call.CallStateModel
import com.teltevik.world.call_info.CallInfoModel
import com.teltevik.world.dataprovider.DataProvider
import com.teltevik.world.utils.CallUtils
import com.teltevik.world.utils.PermissionManager
import com.teltevik.world.utils.PermissionManager.Companion.PermissionStatus
import com.teltevik.world.utils.PhoneNumberUtils
import com.teltevik.world.utils.SipUtils
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.i18n.phonenumbers.NumberParseException
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.gotev.sipservice.SipServiceCommand

class CallActivity : DTMFScreenActivity() , CallListener {

    companion object {
        /**
         * Intent extra key for the CallInfoModel; onCreate asserts it non-null, so starting
         * without it throws.
         */
        const val CALL_INFO_KEY = "call_info_key"
        /**
         * Request code matched in onRequestPermissionsResult to recognise the record-audio
         * request.
         */
        const val REQUEST_RECORD_AUDIO_PERMISSION_CODE = 67
    }
    
    /**
     * Shared by both ad-showing paths so the interstitial is shown at most once per activity.
     */
    var adShown = false

    /**
     * Built with this activity; it is registered only between onResume and onPause.
     */
    private val callReceiver = CallBEReceiver(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        hideStatusBar()

        user = PreferenceUtility.getUser(this)
        callInfoModel = intent.getParcelableExtra<CallInfoModel>(CALL_INFO_KEY)!!
        audioManager = createAudioManager(this)
        formatPhoneNumber()
        // fetchAndActivate runs asynchronously, so the getString below may read an earlier
        // activated config rather than this fetch's result.
        Firebase.remoteConfig.fetchAndActivate()
        // After three calls with zero duration an interstitial is shown before the call starts
        CoroutineScope(Dispatchers.Main).launch {
            // The database query runs on the Default dispatcher, and the result is handled back on
            // Main.
            val providerCallLog = withContext(Dispatchers.Default){
                DataProvider.getInstance()?.database?.callLogDao()?.loadLastThreeCalls()
            }
            var count = 0
            providerCallLog?.forEach {
                if (it?.duration == 0L){
                    count += 1
                }
            }
            // Needs three entries that all have zero duration; for example, durations 0, 0 and 45
            // give count 2, so setup runs directly, and a null result gives 0.
            if (count == 3){
                val provider = Firebase.remoteConfig.getString("ad_provider_interstitial")
                // Any other provider value skips the ad and dials at once.
                if (provider == "APPODEAL") {
                    // A failed load, a failed show and a close each route to setup, so the call
                    // proceeds whichever way the ad ends.
                    Appodeal.setInterstitialCallbacks(object: InterstitialCallbacks {
                            override fun onInterstitialLoaded(isPrecache: Boolean) {
                                if (!adShown){
                                    adShown = true
                                    Appodeal.show(this@CallActivity, Appodeal.INTERSTITIAL)
                                }
                            }

                            override fun onInterstitialFailedToLoad() {
                                setup()
                            }

                            override fun onInterstitialShown() {}
                            override fun onInterstitialShowFailed() {
                                setup()
                            }

                            override fun onInterstitialClicked() {}
                            override fun onInterstitialClosed() {
                                setup()
                            }
                            override fun onInterstitialExpired() {}
                        })
                    // Covers an ad already cached before the callbacks were set; adShown keeps
                    // this and onInterstitialLoaded from both showing it.
                    if (Appodeal.isLoaded(Appodeal.INTERSTITIAL) && !adShown){
                        adShown = true
                        Appodeal.show(this@CallActivity, Appodeal.INTERSTITIAL)
                    }
                } else {
                    setup()
                }
            } else {
                setup()
            }
        }
    }
    /**
     * Order matters: user details and the local connect time are set before dialing. A
     * backgrounded app returns without dialing.
     */
    fun setup(){
        val app = application as TelteVikApplication
        if (app.isAppBackgrounded()) {
            return
        }
        setupUserDetails()
        setupCall()
        checkPermissionAndCall()
    }
    private fun setupCall() {
        // Provisional value that onCallState replaces once the service reports a positive connect
        // timestamp.
        call.connectTimestamp = Calendar.getInstance().timeInMillis
    }

    override fun onPause() {
        callReceiver.unregister(this)
        turnProximitySensorOff()
        turnOffSpeaker()
        super.onPause()
    }

    override fun onDestroy() {
        callTimer.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        callReceiver.register(this)
        turnProximitySensorOn()
        super.onResume()
    }

    private fun checkPermissionAndCall() {
        // Before Marshmallow, permissions are granted at install, so the code dials without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkIsPermissionGranted(this)) {
                requestPermissions(
                        arrayOf(Manifest.permission.RECORD_AUDIO),
                        REQUEST_RECORD_AUDIO_PERMISSION_CODE
                )
            } else {
                callNumber()
            }
        } else {
            callNumber()
        }
    }

    // Handler for results of permissions request
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        // An interrupted request delivers empty results; then, as with a denial, nothing is
        // dialed.
        if (grantResults.isNotEmpty()) {
            if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION_CODE) {
                if (permissions[0] == Manifest.permission.RECORD_AUDIO) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        callNumber()
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun checkIsPermissionGranted(activity: FragmentActivity): Boolean {
        return PermissionStatus.PERMISSION_GRANTED == PermissionManager.getPermissionStatus(activity, Manifest.permission.RECORD_AUDIO)
    }

    private fun callNumber() {
        // Dial only when no call is in progress
        if (call.callState != 6) {
            return
        }

        try {
            // An invalid number is raised as a NumberParseException, so it reaches the same toast
            // as any such exception thrown during validation.
            if (!PhoneNumberUtils.isPhoneNumberValid(this, formattedNumber)) {
                throw NumberParseException(NumberParseException.ErrorType.NOT_A_NUMBER, "")
            }
            execDial(formattedNumber)
        } catch (e: NumberParseException) {
            Toast.makeText(this, getString(R.string.not_valid_number), Toast.LENGTH_SHORT).show()
        }
    }

    override fun execDial(number: String) {
        // In anonymous mode the number is prefixed, e.g. "12345" becomes "anon12345" before
        // CallUtils builds the SIP URI.
        val phoneNumber =  if (PreferenceUtility.isAnonymousCallsModeOn(this)) {
            "anon" + number
        } else {
            number
        }
        // With no stored user, no call is placed.
        user?.let {
            SipServiceCommand.makeCall(
                    this,
                    SipUtils.getSIPAccount(it.userName),
                    CallUtils.getSipUri(phoneNumber)
            )
        }
    }

    override fun execEndCall() {
        val callId = call.callId
        // Without a callId there is no SIP call to hang up, so the screen simply closes.
        if (callId != null) {
            SipServiceCommand.hangUpCall(
                this,
                SipUtils.getSIPAccount(user!!.userName), 
                callId)
        } else {
            finish()
        }
    }

    override fun toggleHold() {
        val callId = call.callId
        if (callId != null) {
            SipServiceCommand.toggleCallHold(
                    this,
                    SipUtils.getSIPAccount(user!!.userName), 
                    callId
            )
            // Flipped locally right after the command; the next onCallState overwrites it with the
            // service's reported value.
            call.isLocalHold = !call.isLocalHold
            updateHoldButtonUI()
        }
    }

    override fun toggleMute() {
        val callId = call.callId
        if (callId != null) {
            SipServiceCommand.toggleCallMute(
                    this,
                    SipUtils.getSIPAccount(user!!.userName), 
                    callId
            )
            // Same optimistic flip as hold, later corrected by onCallState.
            call.isLocalMute = !call.isLocalMute
            updateMuteButtonUI()
        }
    }

    /**
     * Copies every reported field into call, so a callId appearing here enables hang-up, hold and
     * mute.
     */
    override fun onCallState(callState: CallStateModel) {
        call.callState = callState.callStateCode
        call.callId = callState.callID
        call.callStatusCode = callState.callStatusCode
        // A zero timestamp keeps the earlier value, such as the one set in setupCall.
        if (callState.connectTimestamp > 0) {
            call.connectTimestamp = callState.connectTimestamp
        }
        call.isLocalHold = callState.isLocalHold
        call.isLocalMute = callState.isLocalMute
        updateCallUI()
    }
}
