/*
 * Second on-boarding step: inflates its own layout through TelteVikFragment, and its UI and
 * listener hooks stay empty, so it adds nothing else.
 */
package com.teltevik.world.on_boarding.steps

import android.view.View

import com.teltevik.world.TelteVikFragment
import com.teltevik.world.R

class SecondOnBoardingFragment : TelteVikFragment() {

    override fun initialiseUIComponents(view: View) {
    }

    override fun getFragmentLayout(): Int {
        return R.layout.fragment_second_on_boarding
    }

    override fun setupListeners(view: View) {
    }
}
