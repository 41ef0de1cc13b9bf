/*
 * Shows the terms-and-conditions onboarding step. Its only behaviour is making the links in that
 * text clickable, and it registers no listeners.
 */
package com.teltevik.world.on_boarding.steps

import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView

import com.teltevik.world.TelteVikFragment
import com.teltevik.world.R

class ThirdOnBoardingFragment : TelteVikFragment() {
    private lateinit var termsAndConditionsTextView: TextView

    override fun initialiseUIComponents(view: View) {
        termsAndConditionsTextView = view.findViewById(R.id.termsAndConditionsTextView)
        // Without LinkMovementMethod, link spans in the text would still render but would not
        // respond to taps.
        termsAndConditionsTextView.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun getFragmentLayout(): Int {
        return R.layout.fragment_third_on_boarding
    }

    override fun setupListeners(view: View) {
    }
}
