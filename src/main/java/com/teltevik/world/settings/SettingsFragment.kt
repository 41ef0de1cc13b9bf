/*
 * Settings screen that shows the stored phone number, credit balance, user name and app version.
 * It lets the user toggle anonymous calls, restart the app or reach an ad test screen. Views are
 * bound in initialiseUIComponents and must be assigned before onViewCreated fills them from
 * PreferenceUtility, otherwise the lateinit reads throw. setupListeners writes the anonymous-call
 * switch back to preferences as it changes.
 */
package com.teltevik.world.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.appodeal.ads.Appodeal
import com.teltevik.world.TelteVikFragment
import com.teltevik.world.PreferenceUtility
import com.teltevik.world.R
import com.teltevik.world.splash_screen.SplashScreenActivity

class SettingsFragment : TelteVikFragment() {

    /**
     * Counts taps on hiddenLayout for this fragment instance. It is never reset, so only a new
     * instance starts again from zero.
     */
    private var numClicks = 0

    private lateinit var phoneNumberTextView: TextView
    private lateinit var creditTextView: TextView
    private lateinit var idTextView: TextView
    private lateinit var anonymousCallSwitch: SwitchCompat
    private lateinit var restartButton: Button
    private lateinit var appVersionTextView: TextView
    private lateinit var hiddenLayout: LinearLayout

    override fun getFragmentLayout(): Int {
        return R.layout.fragment_settings
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUserCreditData()
        setUserIdData()
        setData()
    }

    private fun setUserCreditData() {
        creditTextView.text = PreferenceUtility.getCreditStatus(requireContext()).toString()
    }

    private fun setUserIdData() {
        // When no user is stored, the safe call passes null, so the field shows no text.
        idTextView.text = PreferenceUtility.getUser(requireContext())?.userName
    }

    private fun setData() {
        context?.let {
            anonymousCallSwitch.isChecked = PreferenceUtility.isAnonymousCallsModeOn(it)
            phoneNumberTextView.text = PreferenceUtility.getUser(requireContext())?.phoneNumber
            // Flags 0 asks only for the basic PackageInfo, from which versionName is shown.
            appVersionTextView.text = it.packageManager.getPackageInfo(it.packageName, 0).versionName

        }
    }

    override fun initialiseUIComponents(view: View) {
        phoneNumberTextView = view.findViewById(R.id.userPhoneNumberTextView)
        creditTextView = view.findViewById(R.id.userCreditTextView)
        idTextView = view.findViewById(R.id.userSupportId)
        anonymousCallSwitch = view.findViewById(R.id.anonymousCallSwitch)
        restartButton = view.findViewById(R.id.restartButton)
        appVersionTextView = view.findViewById(R.id.appVersion)
        hiddenLayout = view.findViewById(R.id.hiddenLayout)
    }

    override fun setupListeners(view: View) {
        anonymousCallSwitch.setOnCheckedChangeListener { _ , isChecked ->
            context?.let {
                PreferenceUtility.setAnonymousCallsMode(it, isChecked)
            }
        }

        restartButton.setOnClickListener {
            // This launches the splash screen in a new task and finishes the hosting activity. It
            // then ends the whole process with status 0, which discards all in-memory state.
            val intent = Intent(context, SplashScreenActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context?.startActivity(intent)
            activity?.finish()
            Runtime.getRuntime().exit(0)
        }

        // The fifth tap on the hidden layout opens the Appodeal test screen
        hiddenLayout.setOnClickListener {
            ++numClicks
            // Because the check uses == rather than >=, only the fifth tap opens the screen, and
            // the sixth and later taps do nothing.
            if (numClicks == 5) {
                Appodeal.startTestActivity(requireActivity())
            }
        }
    }

    companion object {

        const val TAG = "SettingsFragment"

        /**
         * Creates the fragment with no arguments bundle, since everything it shows is read from
         * PreferenceUtility.
         */
        fun newInstance(): SettingsFragment = SettingsFragment()

    }

}
