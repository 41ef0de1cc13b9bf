/*
 * Opens the end-of-call screen the way callers do, through EndCallActivity.showEndScreen from a
 * bare host activity, then starts the intent that was launched. It checks the summary built from
 * SipCallModel and CallInfoModel. It then posts a CallEvent on EventBus, waits for the credit
 * lines to show and checks that done finishes with RESULT_OK.
 */
package com.teltevik.world.end_call_screen

import android.app.Activity
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.teltevik.world.AppTest
import com.teltevik.world.R
import com.teltevik.world.call.SipCallModel
import com.teltevik.world.call_info.CallInfoModel
import com.teltevik.world.event.CallEvent
import java.util.Calendar
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class EndCallActivityTest : AppTest() {

    @Test
    fun showsCallSummaryThenCreditsFromCallEventAndDoneFinishes() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val call = SipCallModel().apply {
            connectTimestamp = Calendar.getInstance().apply { set(2024, Calendar.MARCH, 5, 14, 7) }.timeInMillis
            // The call was answered 65 000 ms before now, so the shown duration is 65 s plus
            // however long the screen took to read the clock.
            answerTimestamp = Calendar.getInstance().timeInMillis - 65_000
        }
        EndCallActivity.showEndScreen(host, call, CallInfoModel("Jane Doe", "+44 20 7946 0000"))
        val screen = Robolectric.buildActivity(EndCallActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val end = screen.get()
        fun text(id: Int) = end.findViewById<TextView>(id).text.toString()
        fun shown(id: Int) = end.findViewById<View>(id).visibility == View.VISIBLE

        assertEquals("Jane Doe", text(R.id.nameTextView))
        assertEquals("+44 20 7946 0000", text(R.id.numberTextView))
        // The photo view draws initials. Drawing it on a shadow canvas records the text, here the
        // first letters of the two words of the name.
        val canvas = Canvas().also { end.findViewById<ImageView>(R.id.photoImageView).draw(it) }
        assertEquals("JD", shadowOf(canvas).getDrawnTextEvent(0).text)
        // Measured up to when the screen opened: 65 s and the few seconds opening took
        assertTrue(text(R.id.callDurationTextView).matches(Regex("Outgoing call duration: 01m:(0[5-9]|[1-5][0-9])s")))
        // The time stamp is formatted from connectTimestamp, with day first and a 12-hour clock.
        assertEquals("05. Mar at 02:07 PM", text(R.id.callTimeStampTextView))
        // Native ad slot: shown, but the ads stand-in has no ad to put in it
        assertTrue(shown(R.id.appodealView) && end.findViewById<ViewGroup>(R.id.appodealView).childCount == 0)
        // The credit lines stay hidden until a CallEvent arrives.
        assertTrue(!shown(R.id.usedCreditStatusTextView) && !shown(R.id.leftCreditStatusTextView))

        // Of the event's three numbers, the screen shows the second as used and the third as left.
        EventBus.getDefault().post(CallEvent(100, 12, 88))
        idleUntil { shown(R.id.usedCreditStatusTextView) && shown(R.id.leftCreditStatusTextView) }
        assertEquals("Credits used: 12", text(R.id.usedCreditStatusTextView))
        assertEquals("Credits left: 88", text(R.id.leftCreditStatusTextView))

        end.findViewById<View>(R.id.doneTextView).performClick()
        assertTrue(end.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(end).resultCode)
        // Finishes the activity's lifecycle so it does not stay created after the test.
        screen.pause().stop().destroy()
    }
}
