/*
 * Drives the dial tab of the home screen through its key buttons, with contacts from FakeContacts
 * and READ_CONTACTS granted or withheld. Views are looked up inside whichever fragment fills
 * homeFrameLayout, and results are read from the number field and the search list rows. Contacts
 * load in the background, so the search tests type and erase a digit inside idleUntil, which
 * starts a new search on each pass until results appear. The helpers home, rows, texts, dialog and
 * idle come from the recent_calls test package.
 */
package com.teltevik.world.dialer

import android.Manifest.permission.READ_CONTACTS
import android.content.ClipData
import android.content.ClipboardManager
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.view.View
import android.widget.TextView
import com.teltevik.world.AppTest
import com.teltevik.world.PreferenceUtility
import com.teltevik.world.R
import com.teltevik.world.contacts.FakeContacts
import com.teltevik.world.home.HomeActivity
import com.teltevik.world.recent_calls.dialog
import com.teltevik.world.recent_calls.dialogText
import com.teltevik.world.recent_calls.home
import com.teltevik.world.recent_calls.idle
import com.teltevik.world.recent_calls.rows
import com.teltevik.world.recent_calls.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@Config(qualifiers = "h1200dp")
class DialerTest : AppTest() {

    private lateinit var home: HomeActivity
    /**
     * The order must match the string "1234567890*#" in type, whose indexOf picks the button.
     * Reordering either one breaks the mapping.
     */
    private val keys = listOf(R.id.oneButton, R.id.twoButton, R.id.threeButton, R.id.fourButton, R.id.fiveButton,
        R.id.sixButton, R.id.sevenButton, R.id.eightButton, R.id.nineButton, R.id.zeroButton, R.id.starButton, R.id.hashButton)

    /** A view of the shown tab (the bottom bar has its own creditTextView). */
    private fun v(id: Int) = home.supportFragmentManager.findFragmentById(R.id.homeFrameLayout)!!.requireView().findViewById<View>(id)
    private val number get() = v(R.id.numberTextView).texts()
    private val results get() = home.rows(R.id.searchRecyclerView).map { it.texts() }

    /** Presses the keys for the text; "+" is a long press on 0. */
    private fun type(text: String) = text.forEach {
        // A character not in "1234567890*#" gives index -1, and keys[-1] throws.
        if (it == '+') v(R.id.zeroButton).performLongClick() else v(keys["1234567890*#".indexOf(it)]).performClick()
    }

    /**
     * Contacts are installed before home starts, so they exist when the tab first reads them. The
     * permission is granted only when asked for.
     */
    private fun dialTab(granted: Boolean = true) {
        FakeContacts.install()
        if (granted) shadowOf(app).grantPermissions(READ_CONTACTS)
        home = home()
        home.findViewById<View>(R.id.dialLayout).performClick()
        // Lets the tab switch finish before any view of the tab is read.
        idle()
    }

    @Test
    fun keysWriteTheNumberEraseAndPasteAndCreditIsShown() {
        PreferenceUtility.setCreditStatus(app, 250)
        dialTab()
        assertEquals("250", v(R.id.creditTextView).texts())
        type("1234567890*#")
        assertEquals("1234567890*#", number)
        // A click erases the last character, a long press clears the whole field, and a long press
        // on 0 writes "+".
        v(R.id.eraseImageView).performClick()
        assertEquals("1234567890*", number)
        v(R.id.eraseImageView).performLongClick()
        assertEquals("", number)
        v(R.id.zeroButton).performLongClick()
        assertEquals("+", number)

        val clipboard = app.getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("number", "+44 20 7946 0001"))
        // A long press on the number field pastes the clipboard text as it is, spaces included.
        v(R.id.numberTextView).performLongClick()
        assertEquals("+44 20 7946 0001", number)
    }

    @Test
    fun matchingContactsListedAsYouType() {
        dialTab()
        type("+44")
        // Contacts load in the background; every key press searches again.
        idleUntil { type("4"); v(R.id.eraseImageView).performClick(); results.isNotEmpty() }
        // "+44" matches all three contact numbers, the shorter one included.
        assertEquals(listOf("Ann Lee +44 20 7946 0000", "Ann Lee +44 20 7946 0001", "Bea +44 20 7946"), results)
        type("2079460001")
        idle()
        // The typed "+442079460001" matches a stored number written with spaces, so matching
        // ignores those spaces.
        assertEquals(listOf("Ann Lee +44 20 7946 0001"), results)
        type("9")
        idle()
        // One more digit leaves no match.
        assertEquals(0, results.size)
    }

    @Test
    fun readContactsAskedAndMatchesListedOnceGranted() {
        dialTab(granted = false)
        // The tab asks for the permission itself when it is missing. The request is captured here
        // and answered by hand through onRequestPermissionsResult.
        idleUntil { shadowOf(home).lastRequestedPermission != null }
        val request = shadowOf(home).lastRequestedPermission
        assertEquals(listOf(READ_CONTACTS), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(READ_CONTACTS)
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        type("+4420794600")
        idleUntil { type("0"); v(R.id.eraseImageView).performClick(); results.isNotEmpty() }
        // The longer prefix drops the shorter number, leaving the entries that end in 0000 and
        // 0001.
        assertEquals(listOf("Ann Lee +44 20 7946 0000", "Ann Lee +44 20 7946 0001"), results)
    }

    @Test
    fun callButtonIgnoresShortInputRejectsInvalidAndOpensCallInfo() {
        dialTab()
        type("+4")
        v(R.id.callButton).performClick()
        idle()
        // Two characters, "+4", are too short to check: there is no toast and no dialog.
        assertNull(ShadowToast.getTextOfLatestToast())
        assertNull(home.dialog())

        type("4")
        v(R.id.callButton).performClick()
        // "+44" is long enough to be checked, but it is rejected as invalid.
        assertEquals("This is not a valid phone number", ShadowToast.getTextOfLatestToast())
        type("2079460001")
        v(R.id.callButton).performClick()
        idleUntil { home.dialog() != null }
        // The call info dialog shows the typed number, with no spaces.
        assertEquals("+442079460001", home.dialogText(R.id.numberTextView))
    }
}
