/*
 * Checks that the update button on the force-update screen starts a VIEW intent for the app's
 * store page. The intent is read from Robolectric's record of started activities, so nothing
 * actually opens.
 */
package com.teltevik.world.update

import android.content.Intent
import android.widget.Button
import com.teltevik.world.AppTest
import com.teltevik.world.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ForceUpdateTest : AppTest() {

    @Test
    fun updateButtonOpensStorePage() {
        val activity = Robolectric.buildActivity(ForceUpdateActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.updateButton).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.teltevik.world", intent.dataString)
    }
}
