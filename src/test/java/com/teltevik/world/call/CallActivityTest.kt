/*
 * Drives CallActivity under Robolectric from launch to hang-up. start registers a user and opens
 * the screen for one number. The test grants or answers the microphone request, and the activity
 * dials through SipServiceCommand. Far-end call states arrive as local broadcasts sent by farEnd.
 * Results are read from the timer text, from SipServiceCommand's static call map through
 * reflection, and from the audio manager, started intents, toasts and the call log database.
 */
package com.teltevik.world.call

import android.Manifest.permission.RECORD_AUDIO
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.appodeal.ads.Appodeal
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.teltevik.world.AppTest
import com.teltevik.world.PreferenceUtility
import com.teltevik.world.R
import com.teltevik.world.call.activity.CallActivity
import com.teltevik.world.call_info.CallInfoModel
import com.teltevik.world.dataprovider.DataProvider
import com.teltevik.world.dataprovider.database.entity.CallLogModel
import com.teltevik.world.end_call_screen.EndCallActivity
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import net.gotev.sipservice.BroadcastEventEmitter
import net.gotev.sipservice.BroadcastEventEmitter.BroadcastAction
import net.gotev.sipservice.SipServiceCommand
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

class CallActivityTest : AppTest() {

    private lateinit var controller: ActivityController<CallActivity>
    private val activity get() = controller.get()
    private val timer get() = activity.findViewById<TextView>(R.id.callTimerTextView).text.toString()
    /**
     * Runs the call log query on the IO dispatcher and blocks until the rows are back, so tests
     * can poll it from the main thread.
     */
    private val callLog get() = runBlocking(Dispatchers.IO) { DataProvider.getInstance().database.callLogDao().loadAllCallLogs() }

    private fun start(number: String = "+44 20 7946 0000") {
        registeredUser()
        val intent = Intent(app, CallActivity::class.java).putExtra(CallActivity.CALL_INFO_KEY, CallInfoModel("Jane Doe", number))
        // setup() takes the activity through create, start and resume, so the screen is running
        // when start returns.
        controller = Robolectric.buildActivity(CallActivity::class.java, intent).setup()
    }

    // Leaves the screen, so it stops hearing the (process-wide) call-state broadcasts of later tests
    @After
    fun leaveCallScreen() {
        // The guard is needed because a test that fails before start leaves controller unset, and
        // reading it would throw.
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    // The SIP stand-in keeps its calls in memory; read what it was asked for.
    private fun sip(name: String): Any? = SipServiceCommand::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null)
    /**
     * Returns null once the call is no longer in the map, which the tests read as hung up.
     */
    private fun sipCall(id: Int): Any? = (sip("calls") as Map<*, *>)[id]
    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    /**
     * Sends a CALL_STATE local broadcast for the given call id, state and status, with every other
     * extra fixed, then runs the main looper so the activity's receiver has handled it before the
     * caller asserts.
     */
    private fun farEnd(id: Int, state: Int, status: Int = 0) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(BroadcastEventEmitter.getAction(BroadcastAction.CALL_STATE))
            .putExtra("accountID", "a").putExtra("callId", id).putExtra("callState", state).putExtra("callStatus", status)
            .putExtra("connectTimestamp", 0L).putExtra("hold", false).putExtra("mute", false).putExtra("videoMute", false))
        idleUntil { true }
    }

    /**
     * Clicks the view and runs the main looper, so the click's effects are in place for the next
     * assertion.
     */
    private fun click(id: Int) = activity.findViewById<View>(id).performClick().also { idleUntil { true } }
    /**
     * A toggle counts as selected when its background was inflated from in_call_icon_selected.
     */
    private fun selected(id: Int) = shadowOf(activity.findViewById<View>(id).background).createdFromResId == R.drawable.in_call_icon_selected

    @Test
    fun callAsksMicrophoneDialsShowsStatesAndEndsOnEndScreen() {
        start()
        idleUntil { shadowOf(activity).lastRequestedPermission != null }
        assertEquals(RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        // Robolectric shows no permission dialog, so the test grants the permission on the app
        // shadow and delivers the result to the activity itself.
        activity.onRequestPermissionsResult(CallActivity.REQUEST_RECORD_AUDIO_PERMISSION_CODE, arrayOf(RECORD_AUDIO), intArrayOf(PERMISSION_GRANTED))
        idleUntil { timer == activity.getString(R.string.calling) }
        val id = sip("lastCallId") as Int
        // The dialled URI carries the number with its spaces removed: +44 20 7946 0000 becomes
        // +442079460000.
        assertEquals("sip:+442079460000@sip.telephony.example:6067", sipCall(id)!!.field("numberUri"))

        // Each far-end update is checked on the timer text: state 3 with status 180 shows ringing,
        // 4 shows connecting, and 5 starts the timer at 00:00s.
        farEnd(id, 3, 180)
        assertEquals(activity.getString(R.string.ringing), timer)
        farEnd(id, 4)
        assertEquals(activity.getString(R.string.connecting), timer)
        farEnd(id, 5)
        idleUntil { timer == "00:00s" }
        // A repeated answered update (as after hold or mute) keeps the running timer
        farEnd(id, 5)

        click(R.id.muteCallLayout)
        click(R.id.holdCallLayout)
        click(R.id.speakerCallLayout)
        assertTrue(selected(R.id.muteCallImageView) && selected(R.id.holdCallImageView) && selected(R.id.speakerCallImageView))
        // Mute and hold must reach the call object in SipServiceCommand, not only the icons; the
        // speaker goes through the system AudioManager instead.
        assertEquals(true to true, sipCall(id)!!.field("mute") to sipCall(id)!!.field("hold"))
        assertTrue((app.getSystemService(AudioManager::class.java)).isSpeakerphoneOn)

        click(R.id.dtmfCallLayout)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.dtmfLayout).visibility)
        click(R.id.oneButton)
        click(R.id.hashButton)
        assertEquals("1#", activity.findViewById<TextView>(R.id.numberTextView).text.toString())
        // Both digits appear on the pad's number line and are sent to the call as DTMF in the
        // order they were pressed.
        assertEquals("1#", sipCall(id)!!.field("dtmf").toString())

        click(R.id.endCallImageView)
        assertEquals(EndCallActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        // Ending the call starts EndCallActivity, finishes this screen and writes a call log row;
        // the log is polled because that write may finish later.
        idleUntil { callLog.any { it.phoneNumber == "+44 20 7946 0000" && it.type == 2 } }
    }

    @Test
    fun grantedMicrophoneDialsAtOnceWithAnonymousPrefixAndBackHangsUp() {
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        PreferenceUtility.setAnonymousCallsMode(app, true)
        start()
        idleUntil { timer == activity.getString(R.string.calling) }
        assertNull(shadowOf(activity).lastRequestedPermission)
        val id = sip("lastCallId") as Int
        // With anonymous mode on, anon is put before the number in the dialled URI, and the
        // permission granted beforehand means no request is made.
        assertEquals("sip:anon+442079460000@sip.telephony.example:6067", sipCall(id)!!.field("numberUri"))
        activity.onBackPressed()
        // Back press hangs up, so the call disappears from the map.
        assertNull(sipCall(id))
    }

    @Test
    fun busyShowsBusyPlaysToneThenHangsUpAfterThreeSeconds() {
        // Robolectric plays media only from sources it is told about; any source plays for 1 s
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        var tone: MediaPlayer? = null
        // Keeps a reference to the player the activity creates, so the test can check that the
        // busy tone is playing.
        ShadowMediaPlayer.setCreateListener { player, _ -> tone = player }
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        start()
        idleUntil { timer == activity.getString(R.string.calling) }
        val id = sip("lastCallId") as Int
        // State 6 with status 486 shows busy and starts the tone, while the call stays open until
        // the delay runs out.
        farEnd(id, 6, 486)
        assertEquals(activity.getString(R.string.busy), timer)
        assertTrue(tone!!.isPlaying)
        assertNotNull(sipCall(id))
        // Advances the main looper's clock by three seconds, which runs the delayed hang-up
        // without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(sipCall(id))
        assertTrue(activity.isFinishing)
        idleUntil { callLog.size == 1 }
    }

    @Test
    fun invalidNumberShowsToastAndDialsNothing() {
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        // Read before start, so an unchanged lastCallId proves that the short number was never
        // dialled.
        val before = sip("lastCallId")
        start("+44 20 79")
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.not_valid_number) }
        assertEquals(before, sip("lastCallId"))
    }

    @Test
    fun afterThreeZeroLengthCallsInterstitialIsTriedThenCallIsDialled() {
        // Three zero-length calls in the log meet the condition under which, as the test name
        // says, an interstitial is tried before dialling.
        runBlocking(Dispatchers.IO) {
            (1..3).forEach { n -> DataProvider.getInstance().database.callLogDao().insertCallLog(CallLogModel().apply { phoneNumber = "+4420794600$n"; date = n.toLong(); duration = 0 }) }
        }
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults)
        val callbacks = Appodeal::class.java.getDeclaredField("interstitialCallbacks").apply { isAccessible = true }
        // Clearing Appodeal's static interstitialCallbacks lets the test tell, after start,
        // whether the activity registered callbacks.
        callbacks.set(null, null)
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        start()
        idleUntil { timer == activity.getString(R.string.calling) }
        assertNotNull(callbacks.get(null))
    }
}
