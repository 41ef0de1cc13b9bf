/*
 * Drives the home screen's recent-calls list under Robolectric. Call-log rows are written to the
 * Room database on a worker thread and a HomeActivity is built. Each test then waits with
 * idleUntil until the RecyclerView holds the expected number of children before it reads their
 * texts. The helpers read views as they are laid out, so an assertion holds only after the main
 * looper has run the list's updates. The third test also opens the call-info dialog, hands the
 * started call activity a result and checks that the list reloads.
 */
package com.teltevik.world.recent_calls

import android.app.Activity
import android.os.Looper
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.teltevik.world.AppTest
import com.teltevik.world.PreferenceUtility
import com.teltevik.world.R
import com.teltevik.world.dataprovider.DataProvider
import com.teltevik.world.dataprovider.database.TelteVikDatabase
import com.teltevik.world.dataprovider.database.entity.CallLogModel
import com.teltevik.world.dataprovider.database.entity.PriceListModel
import com.teltevik.world.home.HomeActivity
import java.util.Calendar
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Helpers shared by the tests of jobs 5-8.
/** Room refuses the main thread, so writes run on another one. */
internal fun db(block: TelteVikDatabase.() -> Unit) = thread { DataProvider.getInstance().database.block() }.join()

/**
 * setup() takes the activity through create, start and resume and makes it visible, so its views
 * can be queried as soon as it returns.
 */
internal fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

/** The texts of a view and its children, joined by spaces. */
internal fun View.texts(): String = when {
    // Hidden and gone views contribute nothing. A view that is not visible therefore never shows
    // up in a row's string.
    visibility != View.VISIBLE -> ""
    this is TextView -> text.toString()
    // Children are read in index order, so a call row gives a string such as "Ann Lee MOBILE at
    // 12:20 AM". Empty child texts are filtered out before joining, so they add no double spaces.
    this is ViewGroup -> (0 until childCount).map { getChildAt(it).texts() }.filter { it.isNotEmpty() }.joinToString(" ")
    else -> ""
}

/**
 * Only the children the RecyclerView has attached are returned, not every adapter item. This is
 * why the class asks for a tall screen: rows off screen would not be counted.
 */
internal fun HomeActivity.rows(id: Int) = findViewById<RecyclerView>(id).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

/** The view of the CallInfoDialog shown over the home screen, if any. */
internal fun HomeActivity.dialog() = (supportFragmentManager.findFragmentByTag("CallInfoDialog") as DialogFragment?)?.view

/**
 * Gives an empty string when no dialog is shown, the id is absent or the view is hidden. It can
 * therefore be polled in idleUntil without null checks.
 */
internal fun HomeActivity.dialogText(id: Int) = dialog()?.findViewById<View>(id)?.texts().orEmpty()

/**
 * Runs the tasks already queued on the main looper.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** A tall screen, so every row is laid out. */
@Config(qualifiers = "h1200dp")
class RecentCallsTest : AppTest() {

    // Inserts one call-log row with numberType and type defaulting to 2. The first test expects
    // these defaults to show as MOBILE with a green icon, type 3 as a red icon, numberType 1 as
    // HOME and 99 as OTHER.
    private fun TelteVikDatabase.call(number: String, date: Calendar, name: String? = null, numberType: Int = 2, type: Int = 2) =
        callLogDao().insertCallLog(CallLogModel().also {
            it.phoneNumber = number; it.date = date.timeInMillis; it.name = name; it.numberType = numberType; it.type = type
        })

    // Moves back whole days and sets only the hour and minute, so the seconds of now are kept. For
    // example, at(1, 21, 45) is yesterday at 21:45, listed as 09:45 PM.
    private fun at(daysAgo: Int, hour: Int, minute: Int) = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, -daysAgo); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
    }

    @Test
    fun savedCallsListedNewestFirstUnderDateHeaders() {
        // "dd. MMM" needs a day of this year before yesterday: 1 January, except on 1 and 2 January.
        val day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        // Cy's call falls on day 1 of this year, since at(day - 1, ...) goes back to 1 January.
        // Its header and row add 2 to the expected row count, and half of that, one, to the green
        // icons.
        val thisYear = if (day > 2) listOf("01. Jan", "Cy OTHER at 12:00 PM") else emptyList()
        db {
            call("+44 20 7946 0001", at(0, 0, 10))
            call("+44 20 7946 0000", at(0, 0, 20), "Ann Lee", type = 3)
            if (day > 2) call("+1 212 555 0100", at(day - 1, 12, 0), "Cy", numberType = 99)
            call("+49 30 123456", at(1, 21, 45), "Bob Ray", numberType = 1)
            // Month 2 is March because Calendar months start at 0. A year other than the current
            // one puts the year in the header, as in "05. Mar 2019".
            call("+33 1 42 68 53 00", Calendar.getInstance().apply { set(2019, 2, 5, 8, 0) }, "Dee")
        }
        val home = home()
        // Seven rows without Cy: three date headers plus four calls.
        idleUntil { home.rows(R.id.callsRecyclerView).size == 7 + thisYear.size }
        val rows = home.rows(R.id.callsRecyclerView)
        assertEquals(listOf("Today", "Ann Lee MOBILE at 12:20 AM", "+44 20 7946 0001 UNSAVED at 12:10 AM",
            "Yesterday", "Bob Ray HOME at 09:45 PM") + thisYear + listOf("05. Mar 2019", "Dee MOBILE at 08:00 AM"),
            rows.map { it.texts() })
        val icons = rows.filter { it.id == R.id.callLogItemLayout }
            .map { shadowOf(it.findViewById<ImageView>(R.id.callIconImageView).drawable).createdFromResId }
        // Headers carry another id and were filtered out above. What is left is one red icon for
        // Ann Lee's type-3 call, then green for the unsaved number, Bob and Dee, plus Cy when
        // present.
        assertEquals(listOf(R.drawable.ic_call_status_red) + List(3 + thisYear.size / 2) { R.drawable.ic_call_status_green }, icons)
        assertEquals(View.GONE, home.findViewById<View>(R.id.noHistoryTextView).visibility)
    }

    @Test
    fun emptyLogShowsNoHistoryTextWithImages() {
        val home = home()
        val text = home.findViewById<TextView>(R.id.noHistoryTextView)
        // The empty-state text is polled because it becomes visible only after the log has loaded.
        idleUntil { text.visibility == View.VISIBLE }
        // The image tags in the loaded text become spans. Two ImageSpans are counted over the
        // whole text.
        assertEquals(2, (text.text as Spanned).getSpans(0, text.length(), ImageSpan::class.java).size)
        // A tag naming no drawable stays as text
        text.text = "[img src=no_such_image/]"
        // toString() drops any spans, so only the characters are compared.
        assertEquals("[img src=no_such_image/]", text.text.toString())
    }

    @Test
    fun tappingCallOpensCallInfoAndLogReloadsAfterCall() {
        // The dialog path needs a registered user, a balance and a rate for area code 44. The rate
        // view filling in is what the test waits on below.
        registeredUser()
        PreferenceUtility.setCreditStatus(app, 100)
        db {
            priceListDao().insertPriceList(listOf(PriceListModel(1, "44", "0.003")))
            call("+44 20 7946 0000", at(0, 0, 20), "Ann Lee")
        }
        val home = home()
        // Two rows: the Today header plus Ann Lee's call, so index 1 is the call.
        idleUntil { home.rows(R.id.callsRecyclerView).size == 2 }
        home.rows(R.id.callsRecyclerView)[1].performClick()
        idleUntil { home.dialogText(R.id.rateTextView).isNotEmpty() }
        assertEquals("Ann Lee", home.dialogText(R.id.nameTextView))
        home.dialog()!!.findViewById<View>(R.id.callButton).performClick()
        // Taken right after the click, so it is the call button's intent that receives the result
        // below.
        val started = shadowOf(home).nextStartedActivity

        // The new call is stored before the result arrives. It can therefore appear only through
        // the reload that the result triggers.
        db { call("+1 212 555 0100", at(0, 0, 30), "Bob Ray") }
        shadowOf(home).receiveResult(started, Activity.RESULT_OK, null)
        idleUntil { home.rows(R.id.callsRecyclerView).size == 3 }
        // Bob Ray at 00:30 is newer than Ann Lee at 00:20, so he takes index 1 under the Today
        // header.
        assertEquals("Bob Ray MOBILE at 12:30 AM", home.rows(R.id.callsRecyclerView)[1].texts())
    }
}
