/*
 * First on-boarding step: inflates its layout through TelteVikFragment and leaves the UI and
 * listener hooks empty, so it adds no behaviour.
 */
package com.teltevik.world.on_boarding.steps

import android.view.View

import com.teltevik.world.TelteVikFragment
import com.teltevik.world.R

class FirstOnBoardingFragment : TelteVikFragment() {

    override fun initialiseUIComponents(view: View) {
    }

    override fun getFragmentLayout(): Int {
        return R.layout.fragment_first_on_boarding
    }

    override fun setupListeners(view: View) {
    }
}
