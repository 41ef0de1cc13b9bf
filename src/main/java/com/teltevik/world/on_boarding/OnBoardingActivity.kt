/*
 * Runs the four-page onboarding pager and its dot indicator. One button moves to the next page,
 * and on the last page it opens registration in anonymous mode. Page changes update selectedPage,
 * which decides both the button label and what a tap does. Because of this, the page listener must
 * stay in sync with the adapter's page count.
 */
package com.teltevik.world.on_boarding

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.teltevik.world.TelteVikActivity
import com.teltevik.world.R
import com.teltevik.world.on_boarding.registration.RegistrationActivity
import com.google.android.material.tabs.TabLayout

class OnBoardingActivity : TelteVikActivity() {
    /**
     * Last position reported by onPageSelected. It starts at 0 and is read by both
     * setupBottomNavigation and openNextScreen.
     */
    private var selectedPage = 0
    private lateinit var nextButton: Button

    private lateinit var viewPager: ViewPager

    private lateinit var tabLayout: TabLayout

    override fun getApplicationLayout() = R.layout.activity_on_boarding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // viewPager is lateinit, so initialiseUIComponents must already have run by this line, or
        // this access throws.
        viewPager.adapter = OnBoardingAdapter(supportFragmentManager)
    }

    override fun initialiseUIComponents() {
        nextButton = findViewById(R.id.nextButton)
        viewPager = findViewById(R.id.onBoardingViewPager)
        tabLayout = findViewById(R.id.dotsTabLayout)

        // With autoRefresh set to true, the dots rebuild when an adapter is attached later, as
        // happens in onCreate.
        tabLayout.setupWithViewPager(viewPager, true)
    }

    override fun setupListeners() {
        nextButton.setOnClickListener { openNextScreen() }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                selectedPage = position
                setupBottomNavigation()
            }
        })
    }

    private fun setupBottomNavigation() {
        // Positions above 3 leave the label unchanged.
        when (selectedPage) {
            0 -> nextButton.text = getString(R.string.next)
            1 -> nextButton.text = getString(R.string.next)
            2 -> nextButton.text = getString(R.string.accept)
            3 -> nextButton.text = getString(R.string.verify)
        }
    }

    private fun openNextScreen() {
        // Example: from page 2 a tap sets currentItem to 3, and onPageSelected then shows the
        // verify label. A second tap, with selectedPage at 3, starts registration instead.
        if (selectedPage < ON_BOARDING_LAST_PAGE) {
            viewPager.currentItem = selectedPage + 1
        } else {
            val intent = Intent(this, RegistrationActivity::class.java).apply {
                putExtra("anonymous", true)
            }

            startActivity(intent)
        }
    }

    companion object {
        private const val ON_BOARDING_LAST_PAGE = 3
    }
}
