/*
 * Tests the home screen's contacts tab against FakeContacts, a content provider registered for the
 * contacts authority that answers every query with fixed phone rows. contactsTab installs it, can
 * grant READ_CONTACTS, and opens the tab. list() flattens each shown row to its texts through the
 * recent_calls helpers. The tests cover the de-duplicated listing with letter sections, taps on
 * invalid numbers, the permission request, photo loading on reused rows, and search with its clear
 * button.
 */
package com.teltevik.world.contacts

import android.Manifest.permission.READ_CONTACTS
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.amulyakhare.textdrawable.TextDrawable
import java.io.PipedInputStream
import java.io.PipedOutputStream
import androidx.recyclerview.widget.RecyclerView
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView.SectionedAdapter
import com.teltevik.world.AppTest
import com.teltevik.world.R
import com.teltevik.world.home.HomeActivity
import com.teltevik.world.recent_calls.dialog
import com.teltevik.world.recent_calls.dialogText
import com.teltevik.world.recent_calls.home
import com.teltevik.world.recent_calls.idle
import com.teltevik.world.recent_calls.rows
import com.teltevik.world.recent_calls.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast

/** Test stand-in for the device's contacts: phone rows (contact id, name, number, type, photo), sorted by name. */
internal class FakeContacts(private vararg val rows: Array<Any?>) : ContentProvider() {
    override fun onCreate() = true
    /**
     * Ignores the projection, selection, arguments and sort order, so every query returns all rows
     * sorted by name; copyOf(5) pads the four-element rows with a null photo URI.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.PHOTO_URI))
            .apply { rows.sortedBy { it[1] as String }.forEach { addRow(it.copyOf(5)) } }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    /**
     * install registers a new provider on each call; only Ann Lee's first row gets the photo URI
     * passed in.
     */
    companion object {
        /** Ann Lee's first two numbers are one number written two ways; Bea's is not valid; Cy has none. */
        fun install(annPhoto: String? = null) = ShadowContentResolver.registerProviderInternal("com.android.contacts", FakeContacts(
            arrayOf(1, "Ann Lee", "+44 20 7946 0000", 2, annPhoto), arrayOf(1, "Ann Lee", "+442079460000", 2),
            arrayOf(1, "Ann Lee", "+44 20 7946 0001", 1), arrayOf(2, "Bob Ray", "+1 212 555 0100", 2),
            arrayOf(3, "Bea", "+44 20 7946", 2), arrayOf(4, "Cy", null, 2)))
    }
}

/**
 * A 1200dp-tall screen gives the list room to lay out all its rows.
 */
@Config(qualifiers = "h1200dp")
class ContactsTest : AppTest() {

    private fun contactsTab(granted: Boolean = true, annPhoto: String? = null): HomeActivity {
        FakeContacts.install(annPhoto)
        if (granted) shadowOf(app).grantPermissions(READ_CONTACTS)
        return home().also { it.findViewById<View>(R.id.contactsLayout).performClick() }
    }

    private fun HomeActivity.list() = rows(R.id.contactsRecyclerView).map { it.texts() }

    @Test
    fun contactsListedOncePerNumberUnderLetterHeadersAndValidNumberTapOpensCallInfo() {
        val home = contactsTab()
        idleUntil { home.list().isNotEmpty() }
        // Cy, who has no number, and Ann Lee's second spelling of her first number are left out,
        // and each letter group gets a header row.
        assertEquals(listOf("A", "Ann Lee +44 20 7946 0000", "Ann Lee +44 20 7946 0001",
            "B", "Bea +44 20 7946", "Bob Ray +1 212 555 0100"), home.list())
        val adapter = home.findViewById<RecyclerView>(R.id.contactsRecyclerView).adapter as SectionedAdapter
        // Every position has a section name, header rows included: three A positions, then three B
        // positions.
        assertEquals("AAABBB", (0 until 6).joinToString("") { adapter.getSectionName(it) })

        // Row 4 is Bea, whose number is invalid, so the tap gives a toast and no dialog; row 2 is
        // Ann Lee's second number, which opens the dialog.
        home.rows(R.id.contactsRecyclerView)[4].performClick()
        idle()
        assertEquals("This is not a valid phone number", ShadowToast.getTextOfLatestToast())
        assertNull(home.dialog())
        home.rows(R.id.contactsRecyclerView)[2].performClick()
        idleUntil { home.dialog() != null }
        assertEquals("+44 20 7946 0001", home.dialogText(R.id.numberTextView))
    }

    @Test
    fun readContactsAskedAndContactsLoadedOnceGranted() {
        val home = contactsTab(granted = false)
        idleUntil { shadowOf(home).lastRequestedPermission != null }
        val request = shadowOf(home).lastRequestedPermission
        assertEquals(listOf(READ_CONTACTS), request.requestedPermissions.toList())
        // Nothing is loaded until the permission result arrives, and after it all six rows load.
        assertEquals(0, home.list().size)

        shadowOf(app).grantPermissions(READ_CONTACTS)
        // The result is delivered by the test, using the request code the screen asked with.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        idleUntil { home.list().size == 6 }
    }

    @Test
    fun rowReusedForContactWithoutPhotoKeepsInitialsWhenEarlierPhotoArrives() {
        // Ann Lee's photo arrives only when the test sends it
        val photo = PipedOutputStream()
        // The piped stream blocks the photo read until the test writes to it, so the photo arrives
        // only after the list has been filtered.
        shadowOf(app.contentResolver).registerInputStream(Uri.parse("content://photos/ann"), PipedInputStream(photo))
        val home = contactsTab(annPhoto = "content://photos/ann")
        idleUntil { home.list().size == 6 }
        // Filtering on b leaves the header, Bea and Bob Ray in rows that may earlier have shown
        // Ann Lee, so her late photo must not land on them.
        home.findViewById<EditText>(R.id.searchEditText).setText("b")
        idle()
        photo.write(app.resources.openRawResource(R.drawable.ic_credit).readBytes())
        photo.close()
        // Gives the background photo load about a second to finish and post its result.
        repeat(50) { idle(); Thread.sleep(20) }
        assertEquals(listOf("B", "Bea +44 20 7946", "Bob Ray +1 212 555 0100"), home.list())
        // drop(1) skips the header, and each remaining row must still show initials.
        assertTrue(home.rows(R.id.contactsRecyclerView).drop(1).all { it.findViewById<ImageView>(R.id.photoImageView).drawable is TextDrawable })
    }

    @Test
    fun searchByNameOrNumberWithClearButton() {
        val home = contactsTab()
        idleUntil { home.list().size == 6 }
        val search = home.findViewById<EditText>(R.id.searchEditText)
        val clear = home.findViewById<View>(R.id.clearTextImageView)
        // Search ignores case in names and matches digits inside numbers, as bob and then 0001
        // show.
        search.setText("bob")
        idle()
        assertEquals(listOf("B", "Bob Ray +1 212 555 0100"), home.list())
        assertEquals(View.VISIBLE, clear.visibility)
        search.setText("0001")
        idle()
        assertEquals(listOf("A", "Ann Lee +44 20 7946 0001"), home.list())

        // Clearing empties the box, hides the clear button and brings back all six rows.
        clear.performClick()
        idle()
        assertEquals("", search.text.toString())
        assertEquals(View.GONE, clear.visibility)
        assertEquals(6, home.list().size)
    }
}
