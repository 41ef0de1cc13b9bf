/*
 * Runs the shared in-call screen for a SIP call. Subclasses supply dialing, hang-up, DTMF, mute
 * and hold, while this class binds the views, shows the caller and reacts to changes in the shared
 * call object. After initialiseUIComponents binds the views, setupListeners sends button taps to
 * toggles and abstract actions. Subclasses call updateCallUI whenever call changes, so the status
 * text, duration timer and button highlights follow its state and status code. When the call
 * disconnects, the screen either opens the end-call screen or finishes with RESULT_OK, and it
 * saves the call log first on both paths.
 */
package com.teltevik.world.call.activity

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.teltevik.world.TelteVikActivity
import com.teltevik.world.R
import com.teltevik.world.call.SipCallModel
import com.teltevik.world.call_info.CallInfoModel
import com.teltevik.world.contacts.ContactUtility
import com.teltevik.world.end_call_screen.EndCallActivity
import com.teltevik.world.utils.CallUtils
import com.teltevik.world.utils.DateUtils
import com.teltevik.world.utils.PhoneNumberUtils
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

// A generic UI activity for calls
abstract class BaseCallUIActivity : TelteVikActivity() {

    /**
     * Subclasses must assign this, for example from createAudioManager, before any speaker toggle,
     * since changeSpeakerState and both turn methods read it.
     */
    protected lateinit var audioManager: AudioManager

    private lateinit var nameTextView: TextView
    private lateinit var callTimerTextView: TextView
    private lateinit var endCallImageView: ImageView
    private lateinit var muteCallImageView: ImageView
    private lateinit var dtmfCallImageView: ImageView
    private lateinit var holdCallImageView: ImageView
    private lateinit var photoImageView: ImageView
    private lateinit var speakerCallImageView: ImageView
    private lateinit var holdCallLayout: LinearLayout

    /**
     * Must be set before formatPhoneNumber or setupUserDetails runs; both read it without checks.
     */
    protected lateinit var callInfoModel: CallInfoModel
    protected lateinit var formattedNumber: String
    protected var callTimer: Timer = Timer()
    /**
     * The single call state shared by the UI and subclasses; every update method here reads its
     * flags rather than querying audio or the SIP stack.
     */
    protected val call: SipCallModel = SipCallModel()

    /**
     * Created lazily by turnProximitySensorOn and reset to null on release, so each on/off cycle
     * uses a fresh lock.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    protected fun formatPhoneNumber() {
        // Throws if phoneNumber is null; it must run before setupUserDetails whenever the name may
        // be null, because formattedNumber is lateinit.
        formattedNumber = PhoneNumberUtils.getFormattedNumber(
            this,
            callInfoModel.phoneNumber!!,
            PhoneNumberUtils.PHONE_NUMBER_FORMAT_E164
        )
    }

    protected fun setupUserDetails() {
        // A null name falls back to the E.164-formatted number.
        nameTextView.text = callInfoModel.name ?: formattedNumber

        val photoUri = callInfoModel.photoUri
        if (!photoUri.isNullOrEmpty()) {
            Glide.with(applicationContext)
                .load(callInfoModel.photoUri)
                .apply(RequestOptions.circleCropTransform())
                .into(photoImageView)
        } else {
            // Used for both a null and an empty photo URI, so every contact gets an avatar.
            val drawable = ContactUtility.getInitialsDrawable(this, callInfoModel.name)
            photoImageView.setImageDrawable(drawable)
        }
    }

    /**
     * Relies on initialiseUIComponents having run, because holdCallLayout and endCallImageView are
     * lateinit.
     */
    override fun setupListeners() {
        // Mute call
        findViewById<LinearLayout>(R.id.muteCallLayout).setOnClickListener {
            toggleMute()
        }
        // Toggle speaker
        findViewById<LinearLayout>(R.id.speakerCallLayout).setOnClickListener {
            toggleSpeaker()
        }
        // Hold call
        holdCallLayout.setOnClickListener {
            toggleHold()
        }
        // DTMF
        findViewById<LinearLayout>(R.id.dtmfCallLayout).setOnClickListener {
            showDTMFScreen()
        }
        // End call
        endCallImageView.setOnClickListener {
            execEndCall()
        }
    }

    /**
     * Decides from the model flag, while the turn methods check the real audio route, so a flag
     * out of step with the system is corrected on the next tap.
     */
    private fun toggleSpeaker() {
        if (call.isSpeakerOn) {
            turnOffSpeaker()
        } else {
            turnOnSpeaker()
        }
    }

    /**
     * Status text is updated first, and then each button highlight is redrawn from the model.
     */
    protected fun updateCallUI() {
        onCallStateUpdate()
        updateHoldButtonUI()
        updateMuteButtonUI()
        updateSpeakerButtonUI()
    }

    private fun onCallStateUpdate() {
        when (call.callState) {
            1 -> callTimerTextView.text = getString(R.string.calling)

            // State 3 changes the text only for status 180; other codes leave the previous text in
            // place.
            3 -> handleStateEarly()

            5 -> {
                // Only the first answered update (not a later hold or mute one) sets the timestamp,
                // before the timer starts, because every tick measures the elapsed time from it.
                if (call.answerTimestamp == 0L) {
                    call.answerTimestamp = Calendar.getInstance().timeInMillis
                    startCallTimestamp()
                }
            }

            // What happens next depends on the SIP status code, not on the state alone.
            6 -> handleStateDisconnected()

            4 -> callTimerTextView.text = getString(R.string.connecting)

            else -> callTimerTextView.text = ""
        }
    }

    private fun handleStateEarly() {
        if (call.callStatusCode == 180) {
            // Ringing
            callTimerTextView.text = getString(R.string.ringing)
        }
    }

    private fun handleStateDisconnected() {
        when (call.callStatusCode) {
            // Both codes lead to the summary screen instead of a plain finish.
            200, 603 -> showEndCallScreen() // Call was answered or declined
            486 -> { // Call is busy
                callTimerTextView.text = getString(R.string.busy)
                playBusySound()
                // Waits 3000 ms so the busy text and tone are seen and heard before the call is
                // torn down.
                Handler(Looper.getMainLooper()).postDelayed({ this.endCall() }, 3000)
            }
            else -> endCall()
        }
    }

    /**
     * Hang-up must be sent before finishCall, which saves the log and closes the screen.
     */
    private fun endCall() {
        execEndCall()
        finishCall()
    }

    private fun finishCall() {
        CallUtils.saveSipCallToCallLog(call, callInfoModel)
        setResult(RESULT_OK)
        finish()
    }

    private fun showEndCallScreen() {
        CallUtils.saveSipCallToCallLog(call, callInfoModel)
        EndCallActivity.showEndScreen(this, call, callInfoModel)
        finish()
    }

    /**
     * Each busy tone gets its own player, which releases itself when playback completes.
     */
    private fun playBusySound() {
        val busyTone = MediaPlayer.create(this, R.raw.busy)
        busyTone.setOnCompletionListener { it.release() }
        busyTone.start()
    }

    private fun startCallTimestamp() {
        // Runs at once and then every 500 ms, so the display refreshes twice a second. Because
        // this one task object is scheduled, the answerTimestamp guard keeps this from being
        // reached twice.
        callTimer.scheduleAtFixedRate(showCallDurationTask, 0, 500)
    }

    private val showCallDurationTask: TimerTask = object : TimerTask() {
        override fun run() {
            // Timer ticks run on a background thread, so the view is touched only through the UI
            // thread.
            runOnUiThread {
                callTimerTextView.text = getCallDuration()
            }
        }
    }

    private fun getCallDuration(): String {
        // Elapsed milliseconds since answer: answered at 10,000 and now 75,000 gives 65,000 ms to
        // format.
        return DateUtils.formatCallDuration(Calendar.getInstance().timeInMillis - call.answerTimestamp)
    }

    protected fun updateHoldButtonUI() {
        // Hold is tappable only in state 5; in other states, taps on the layout do nothing.
        holdCallLayout.isEnabled = call.callState == 5
        if (call.isLocalHold) {
            holdCallImageView.background = ContextCompat.getDrawable(this, R.drawable.in_call_icon_selected)
        } else {
            holdCallImageView.background = ContextCompat.getDrawable(this, R.drawable.in_call_icon_background)
        }
    }

    protected fun updateMuteButtonUI() {
        if (call.isLocalMute) {
            muteCallImageView.background = ContextCompat.getDrawable(this, R.drawable.in_call_icon_selected)
        } else {
            muteCallImageView.background = ContextCompat.getDrawable(this, R.drawable.in_call_icon_background)
        }
    }

    private fun updateSpeakerButtonUI() {
        if (call.isSpeakerOn) {
            speakerCallImageView.background = ContextCompat.getDrawable(this, R.drawable.in_call_icon_selected)
        } else {
            speakerCallImageView.background = ContextCompat.getDrawable(this, R.drawable.in_call_icon_background)
        }
    }

    override fun getApplicationLayout(): Int {
        return R.layout.activity_call_layout
    }

    override fun initialiseUIComponents() {
        nameTextView = findViewById(R.id.nameTextView)
        callTimerTextView = findViewById(R.id.callTimerTextView)
        endCallImageView = findViewById(R.id.endCallImageView)
        muteCallImageView = findViewById(R.id.muteCallImageView)
        dtmfCallImageView = findViewById(R.id.dtmfCallImageView)
        holdCallImageView = findViewById(R.id.holdCallImageView)
        photoImageView = findViewById(R.id.photoImageView)
        speakerCallImageView = findViewById(R.id.speakerCallImageView)
        holdCallLayout = findViewById(R.id.holdCallLayout)
    }

    protected fun createAudioManager(context: Context): AudioManager {
        // The returned manager is what subclasses store in audioManager.
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Activate system noise suppressor if available
        audioManager.setParameters("noise_suppression=auto;")
        return audioManager
    }

    /**
     * Open, so subclasses can add routing; overrides should still update the model flag and the
     * button.
     */
    open fun changeSpeakerState(enableSpeaker: Boolean) {
        call.isSpeakerOn = enableSpeaker
        audioManager.isSpeakerphoneOn = enableSpeaker
        updateSpeakerButtonUI()
    }

    /**
     * Skips the change when the speaker is already off, so no state or UI update is made.
     */
    protected fun turnOffSpeaker() {
        if (audioManager.isSpeakerphoneOn) {
            changeSpeakerState(false)
        }
    }

    private fun turnOnSpeaker() {
        if (!audioManager.isSpeakerphoneOn) {
            changeSpeakerState(true)
        }
    }

    protected fun turnProximitySensorOn() {
        if (wakeLock == null) {
            val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "screenOff")
        }
        // Guards against acquiring twice when this is called on repeated state updates.
        if (!wakeLock!!.isHeld) {
            wakeLock!!.acquire()
        }
    }

    protected fun turnProximitySensorOff() {
        // Release happens only while held; otherwise the lock object is kept for reuse.
        if (wakeLock != null && wakeLock!!.isHeld) {
            wakeLock!!.release()
            wakeLock = null
        }
    }

    /**
     * Back does nothing unless a call ID exists; it never calls the default handler, so it cannot
     * leave the screen without ending the call.
     */
    override fun onBackPressed() {
        if (call.callId != null) {
            endCall()
        }
    }

    /**
     * Actions that subclasses carry out on the SIP stack; the base class calls execEndCall,
     * toggleMute, toggleHold and showDTMFScreen from its listeners and on disconnect.
     */
    abstract fun execDial(number: String)
    abstract fun execEndCall()
    abstract fun sendDtmf(digit: String)

    abstract fun toggleMute()
    abstract fun toggleHold()
    abstract fun showDTMFScreen()

}
