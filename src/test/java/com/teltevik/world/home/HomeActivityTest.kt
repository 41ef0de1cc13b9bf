/*
 * Starts HomeActivity and checks its bottom tab bar, its startup work and its app rating prompt.
 * The tab test walks every tab and, after each switch, compares each tab's icon filter and label
 * colour with the pressed or normal colour. The startup test clears remote config defaults held in
 * the JVM, then checks that starting loads them again and sends the Firebase Messaging token to
 * the backend user. The rating test starts the activity once per session up to the configured one,
 * then fills in and submits the feedback form.
 */
package com.teltevik.world.home

import android.graphics.BlendModeColorFilter
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.codemybrainsout.ratingdialog.RatingDialog
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.teltevik.world.AppTest
import com.teltevik.world.R
import com.teltevik.world.contacts.ContactsFragment
import com.teltevik.world.credit.fragment.CreditFragment
import com.teltevik.world.dialer.DialerFragment
import com.teltevik.world.recent_calls.RecentCallsFragment
import com.teltevik.world.settings.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import com.codemybrainsout.ratingdialog.R as RatingR

class HomeActivityTest : AppTest() {

    private fun start() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    @Test
    fun eachTabOpensItsFragmentAndColoursOnlyItsIcon() {
        registeredUser()
        val home = start()
        val pressed = ContextCompat.getColor(app, R.color.iconColorPressedState)
        val normal = ContextCompat.getColor(app, R.color.iconColorNormalState)
        val tabs = listOf(
            Triple(R.id.recentLayout, RecentCallsFragment::class.java, R.id.recentImageView to R.id.recentTextView),
            Triple(R.id.contactsLayout, ContactsFragment::class.java, R.id.contactsImageView to R.id.contactsTextView),
            Triple(R.id.dialLayout, DialerFragment::class.java, R.id.dialImageView to R.id.dialTextView),
            Triple(R.id.creditLayout, CreditFragment::class.java, R.id.creditImageView to R.id.creditTextView),
            Triple(R.id.settingsLayout, SettingsFragment::class.java, R.id.settingsImageView to R.id.settingsTextView)
        )
        // Recent calls opens first, then each tab in turn, then recent again
        (tabs + tabs[0]).forEachIndexed { i, (layout, fragment, _) ->
            if (i > 0) home.findViewById<View>(layout).performClick()
            idleUntil { fragment.isInstance(home.supportFragmentManager.findFragmentById(R.id.homeFrameLayout)) }
            for ((other, _, views) in tabs) {
                val selected = other == layout
                // The selected icon carries a BlendModeColorFilter in the pressed colour.
                // Unselected icons have no filter, and a null filter casts to null.
                val filter = home.findViewById<ImageView>(views.first).drawable.colorFilter as BlendModeColorFilter?
                assertEquals(if (selected) pressed else null, filter?.color)
                // Labels, unlike icons, change to the normal colour when not selected.
                assertEquals(if (selected) pressed else normal, home.findViewById<TextView>(views.second).currentTextColor)
            }
        }
    }

    @Test
    fun startLoadsRemoteConfigDefaultsAndSendsPushToken() {
        // Remote config is one per JVM: forget defaults loaded by earlier tests
        FirebaseRemoteConfig::class.java.getDeclaredField("defaults").apply {
            isAccessible = true
            set(Firebase.remoteConfig, emptyMap<String, String>())
        }
        val guid = registeredUser().userName
        start()
        // "APPODEAL" is what the loaded defaults give for ad_provider_native.
        assertEquals("APPODEAL", Firebase.remoteConfig.getString("ad_provider_native"))
        val token = FirebaseMessaging.getInstance().token.result
        // The token reaches the backend in the background, so the test waits for it.
        idleUntil { backend.users[guid]!!.pushToken == token }
    }

    @Test
    fun ratingDialogShowsOnItsSessionAndItsFormSendsFeedback() {
        val guid = registeredUser().userName
        // Each start counts as a session. Starts before rate_app_session_number show no dialog: if
        // it were 5, four starts show none and the fifth shows the dialog.
        repeat(app.resources.getInteger(R.integer.rate_app_session_number) - 1) {
            start()
            assertNull(ShadowDialog.getLatestDialog())
        }
        start()
        val dialog = ShadowDialog.getLatestDialog() as RatingDialog
        assertTrue(dialog.isShowing)
        // Below the threshold the form opens instead of the store
        dialog.findViewById<RatingBar>(RatingR.id.dialog_rating_rating_bar)!!.rating = 2f
        // Changing the rating swaps in the form in the background, so the test waits until the
        // feedback field is shown.
        idleUntil { dialog.findViewById<EditText>(RatingR.id.dialog_rating_feedback)!!.isShown }
        dialog.findViewById<EditText>(RatingR.id.dialog_rating_feedback)!!.setText("Calls drop")
        dialog.findViewById<TextView>(RatingR.id.dialog_rating_button_feedback_submit)!!.performClick()
        idleUntil { backend.users[guid]!!.feedback.isNotEmpty() }
        // The backend records the rating and the text together as one pair.
        assertEquals(listOf(2 to "Calls drop"), backend.users[guid]!!.feedback)
    }
}
