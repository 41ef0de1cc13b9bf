/*
 * Supplies the four onboarding step fragments to the pager, one per position from 0 to 3, and
 * reports four pages. With this behavior flag, only the visible fragment is resumed; the others
 * stop at STARTED.
 */
package com.teltevik.world.on_boarding

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.teltevik.world.on_boarding.steps.FirstOnBoardingFragment
import com.teltevik.world.on_boarding.steps.FourthOnBoardingFragment
import com.teltevik.world.on_boarding.steps.SecondOnBoardingFragment
import com.teltevik.world.on_boarding.steps.ThirdOnBoardingFragment

class OnBoardingAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(
    fragmentManager,
    BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
) {
    override fun getItem(position: Int) = when (position) {
        0 -> FirstOnBoardingFragment()
        1 -> SecondOnBoardingFragment()
        2 -> ThirdOnBoardingFragment()
        3 -> FourthOnBoardingFragment()
        else -> Fragment()
    }

    override fun getCount() = ON_BOARDING_PAGES

    companion object {
        private const val ON_BOARDING_PAGES = 4
    }
}
