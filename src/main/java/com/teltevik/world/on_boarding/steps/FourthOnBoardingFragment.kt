/*
 * Shows the last onboarding step: it renders an HTML description string into a text view and lets
 * the user skip straight to registration as an anonymous user. setupListeners reads skipButton, so
 * it must run after initialiseUIComponents has assigned it.
 */
package com.teltevik.world.on_boarding.steps

import android.content.Intent
import android.os.Build
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.teltevik.world.TelteVikFragment
import com.teltevik.world.R
import com.teltevik.world.on_boarding.registration.RegistrationActivity

class FourthOnBoardingFragment : TelteVikFragment() {
    lateinit var skipButton: Button

    override fun initialiseUIComponents(view: View) {
        val descriptionTextView = view.findViewById<TextView>(R.id.descriptionHtml)
        skipButton = view.findViewById(R.id.skipButton)
        // Android N added the overload that takes flags; older versions only have the
        // single-argument form, which is why the deprecation warning is suppressed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            descriptionTextView.text = Html.fromHtml(getString(R.string.onboarding_fourth_title), Html.FROM_HTML_MODE_COMPACT);
        } else {
            @Suppress("DEPRECATION")
            descriptionTextView.text = Html.fromHtml(getString(R.string.onboarding_fourth_title));
        }
    }

    override fun getFragmentLayout() = R.layout.fragment_fourth_on_boarding

    override fun setupListeners(view: View) {
        skipButton.setOnClickListener {
            Intent(requireContext(), RegistrationActivity::class.java).also {
                it.putExtra("anonymous", true)
                startActivity(it)
                // Finishing the host activity means Back from registration does not return to
                // onboarding.
                activity?.finish()
            }
        }
    }
}
