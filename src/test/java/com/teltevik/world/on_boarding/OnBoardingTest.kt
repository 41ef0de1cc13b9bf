/*
 * Drives OnBoardingActivity's four-page ViewPager and checks where each exit leads. Each test
 * builds the activity on first use. It moves through the pages either with the Next button or by
 * setting the pager's current item, and reads the started intent from the activity's shadow. On
 * the last page, Next and Skip both open RegistrationActivity with the "anonymous" extra set, but
 * only Skip finishes onboarding.
 */
package com.teltevik.world.on_boarding

import android.content.Intent
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.teltevik.world.AppTest
import com.teltevik.world.R
import com.teltevik.world.on_boarding.registration.RegistrationActivity
import com.teltevik.world.on_boarding.steps.FourthOnBoardingFragment
import com.teltevik.world.on_boarding.steps.ThirdOnBoardingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class OnBoardingTest : AppTest() {

    /**
     * lazy builds one activity per test instance, on first access, and JUnit makes a new instance
     * for each test.
     */
    private val activity by lazy { Robolectric.buildActivity(OnBoardingActivity::class.java).setup().get() }

    private fun showPage(page: Int): Fragment {
        activity.findViewById<ViewPager>(R.id.onBoardingViewPager).currentItem = page
        // An always-true condition is used just to let the page switch settle before the resumed
        // fragment is looked up.
        idleUntil { true }
        // first throws if no fragment is resumed.
        return activity.supportFragmentManager.fragments.first { it.isResumed }
    }

    private fun assertOpensAnonymousRegistration(intent: Intent) {
        assertEquals(RegistrationActivity::class.java.name, intent.component!!.className)
        // The default is false, so a missing extra fails the assert.
        assertTrue(intent.getBooleanExtra("anonymous", false))
    }

    @Test
    fun nextWalksFourPagesThenOpensAnonymousRegistration() {
        val next = activity.findViewById<Button>(R.id.nextButton)
        val dots = activity.findViewById<TabLayout>(R.id.dotsTabLayout)
        assertEquals(4, dots.tabCount)
        // The label before any click plus the label after each of three clicks gives four labels,
        // one per page.
        val labels = listOf(next.text.toString()) + (1..3).map {
            next.performClick()
            idleUntil { true }
            next.text.toString()
        }
        // The third page, terms, reads Accept and the last reads Verify.
        assertEquals(listOf("Next", "Next", "Accept", "Verify"), labels)
        assertEquals(3, dots.selectedTabPosition)
        next.performClick()
        assertOpensAnonymousRegistration(shadowOf(activity).nextStartedActivity)
        // Next on the last page leaves the activity running, unlike Skip.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun skipOnLastPageOpensAnonymousRegistrationAndLeavesOnboarding() {
        val page = showPage(3) as FourthOnBoardingFragment
        page.requireView().findViewById<Button>(R.id.skipButton).performClick()
        assertOpensAnonymousRegistration(shadowOf(activity).nextStartedActivity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun termsPageLinksOpenTermsAndPrivacyPages() {
        val terms = (showPage(2) as ThirdOnBoardingFragment).requireView()
            .findViewById<TextView>(R.id.termsAndConditionsTextView)
        assertTrue(terms.movementMethod is LinkMovementMethod)
        val links = (terms.text as Spanned).getSpans(0, terms.text.length, URLSpan::class.java)
        val opened = links.map {
            // Clicking a span starts a VIEW intent for its URL, which is read back as the action
            // plus the data string.
            it.onClick(terms)
            shadowOf(activity).nextStartedActivity.let { intent -> intent.action + " " + intent.dataString }
        }
        assertEquals(
            listOf(
                "android.intent.action.VIEW https://www.voiceapp.example/ts_and_cs.html",
                "android.intent.action.VIEW https://www.voiceapp.example/privacy.html"
            ), opened
        )
    }
}
