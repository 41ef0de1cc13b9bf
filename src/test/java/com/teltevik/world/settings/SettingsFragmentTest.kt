/*
 * Checks what the settings tab of the home screen shows from stored preferences and how the
 * anonymous-calls switch is saved. openSettings builds a new HomeActivity each time, clicks the
 * settings tab and waits until homeFrameLayout holds a SettingsFragment. The second open in the
 * switch test therefore shows the saved state on a fresh screen.
 */
package com.teltevik.world.settings

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.teltevik.world.AppTest
import com.teltevik.world.PreferenceUtility
import com.teltevik.world.R
import com.teltevik.world.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class SettingsFragmentTest : AppTest() {

    /** Opens the settings tab of a new home screen, as the user does. */
    private fun openSettings(): SettingsFragment {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.settingsLayout).performClick()
        // The fragment change is applied later, so the frame is polled rather than read right
        // after the click.
        idleUntil { home.supportFragmentManager.findFragmentById(R.id.homeFrameLayout) is SettingsFragment }
        return home.supportFragmentManager.findFragmentById(R.id.homeFrameLayout) as SettingsFragment
    }

    private fun SettingsFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    private fun SettingsFragment.switch() = requireView().findViewById<SwitchCompat>(R.id.anonymousCallSwitch)

    @Test
    fun settingsShowPhoneNumberCreditUserIdAndAppVersion() {
        // copy keeps the registered user's other fields, and saveUser overwrites the stored user
        // with the new phone number.
        val user = registeredUser().copy(phoneNumber = "+4791234567")
        PreferenceUtility.saveUser(app, user)
        PreferenceUtility.setCreditStatus(app, 42)
        val settings = openSettings()
        assertEquals("+4791234567", settings.text(R.id.userPhoneNumberTextView))
        assertEquals("42", settings.text(R.id.userCreditTextView))
        assertEquals(user.userName, settings.text(R.id.userSupportId))
        assertEquals("1.0", settings.text(R.id.appVersion))
    }

    @Test
    fun anonymousCallsSwitchIsSavedAndShownOnReturn() {
        registeredUser()
        val switch = openSettings().switch()
        assertFalse(switch.isChecked)
        // performClick toggles the switch and runs its listener. The preference must already be
        // saved when it is read on the next line.
        switch.performClick()
        assertTrue(PreferenceUtility.isAnonymousCallsModeOn(app))
        val again = openSettings().switch()
        assertTrue(again.isChecked)
        again.performClick()
        assertFalse(PreferenceUtility.isAnonymousCallsModeOn(app))
    }
}
