/*
 * Tests the call info dialog opened from the recent calls tab. homeWith registers a user, stores
 * the credit and minimum call length, saves two price rows and one call by Ann Lee, then opens the
 * home screen and taps that call. The shared helpers from recent_calls read the dialog's texts.
 * One test checks what the dialog shows and that Call starts CallActivity; the other checks Cancel
 * and the path where there is too little credit.
 */
package com.teltevik.world.call_info

import android.view.View
import android.widget.ImageView
import com.amulyakhare.textdrawable.TextDrawable
import com.teltevik.world.AppTest
import com.teltevik.world.PreferenceUtility
import com.teltevik.world.R
import com.teltevik.world.call.activity.CallActivity
import com.teltevik.world.credit.fragment.CreditFragment
import com.teltevik.world.dataprovider.database.entity.CallLogModel
import com.teltevik.world.dataprovider.database.entity.PriceListModel
import com.teltevik.world.home.HomeActivity
import com.teltevik.world.recent_calls.db
import com.teltevik.world.recent_calls.dialog
import com.teltevik.world.recent_calls.dialogText
import com.teltevik.world.recent_calls.home
import com.teltevik.world.recent_calls.idle
import com.teltevik.world.recent_calls.rows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs with a 1200dp-tall screen, so the home lists have room to lay out their rows.
 */
@Config(qualifiers = "h1200dp")
class CallInfoDialogTest : AppTest() {

    /** Opens the dialog as a user does: by tapping Ann Lee's saved call in the recent calls tab. */
    private fun HomeActivity.openDialog() {
        // Waits until the list has both rows before tapping the second one, which holds the saved
        // call.
        idleUntil { rows(R.id.callsRecyclerView).size == 2 }
        rows(R.id.callsRecyclerView)[1].performClick()
        // Polls until the talking time is filled in, and takes that as the dialog being ready.
        idleUntil { dialogText(R.id.talkingTimeTextView).isNotEmpty() }
    }

    private fun homeWith(credit: Int, minDuration: Int): HomeActivity {
        registeredUser()
        PreferenceUtility.setCreditStatus(app, credit)
        PreferenceUtility.setMinDuration(app, minDuration)
        db {
            priceListDao().insertPriceList(listOf(PriceListModel(1, "44", "0.003"), PriceListModel(2, "4420", "0.005")))
            callLogDao().insertCallLog(CallLogModel().apply {
                phoneNumber = "+44 20 7946 0000"; name = "Ann Lee"; numberType = 2; date = System.currentTimeMillis()
            })
        }
        return home().apply { openDialog() }
    }

    @Test
    fun showsCallerCountryCreditRateAndTalkingTimeThenStartsCall() {
        val home = homeWith(credit = 100, minDuration = 60)
        assertEquals("Ann Lee", home.dialogText(R.id.nameTextView))
        assertEquals("+44 20 7946 0000", home.dialogText(R.id.numberTextView))
        assertTrue(home.dialog()!!.findViewById<ImageView>(R.id.photoImageView).drawable is TextDrawable)
        assertEquals("United Kingdom", home.dialogText(R.id.countryTextView))
        assertEquals("My credit: 100", home.dialogText(R.id.creditStatusTextView))
        // The longest stored area code wins: 4420 at 0.005 credits/s.
        assertEquals("Rate: 0.3 credits/min", home.dialogText(R.id.rateTextView))
        // 100 credits at 0.005 credits/s last 20000 s, which is 5h 33m 20s.
        assertEquals("Talking time: 5h 33m 20s", home.dialogText(R.id.talkingTimeTextView))

        home.dialog()!!.findViewById<View>(R.id.callButton).performClick()
        idle()
        val started = shadowOf(home).nextStartedActivity
        assertEquals(CallActivity::class.java.name, started.component!!.className)
        // The started intent carries the name, the number and the number type 2 saved in the call
        // log row.
        assertEquals(CallInfoModel("Ann Lee", "+44 20 7946 0000", 2), started.getParcelableExtra<CallInfoModel>("call_info_key"))
        assertNull(home.dialog())
    }

    @Test
    fun cancelDismissesAndTooLittleCreditOpensCreditTab() {
        // 1 credit at 0.005 credits/s lasts 200 s, under the 300 s minimum.
        val home = homeWith(credit = 1, minDuration = 300)
        home.dialog()!!.findViewById<View>(R.id.cancelTextView).performClick()
        idle()
        assertNull(home.dialog())

        home.openDialog()
        // The minimum-call warning shows because the credit runs out before minDuration.
        assertEquals(View.VISIBLE, home.dialog()!!.findViewById<View>(R.id.mincallTextView).visibility)
        home.dialog()!!.findViewById<View>(R.id.callButton).performClick()
        idle()
        // With too little credit, Call opens the credit tab in the home frame instead of starting
        // a call, and the dialog closes.
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.homeFrameLayout) is CreditFragment)
        assertNull(shadowOf(home).nextStartedActivity)
        assertNull(home.dialog())
    }
}
