/*
 * Runs the home screen: on creation it sets up Firebase Remote Config, Appodeal ads and push-token
 * registration, opens the recent-calls tab and builds a rating dialog. Five bottom tabs each
 * recolour the tab bar through the base class's set*IconSelected helpers, then reuse a fragment
 * found by its tag or create a new one, and replace the homeFrameLayout container with it. The
 * push token is sent to the server from a coroutine on Dispatchers.Default, and the rating
 * dialog's feedback goes to HomeViewModel.
 */
package com.teltevik.world.home

import android.os.Bundle
import android.util.Log
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import com.appodeal.ads.Appodeal
import com.appodeal.ads.initializing.ApdInitializationCallback
import com.appodeal.ads.initializing.ApdInitializationError
import com.codemybrainsout.ratingdialog.RatingDialog
import com.teltevik.world.PreferenceUtility
import com.teltevik.world.R
import com.teltevik.world.contacts.ContactsFragment
import com.teltevik.world.credit.fragment.CreditFragment
import com.teltevik.world.dataprovider.network.ApiFactory
import com.teltevik.world.dataprovider.network.fcm.FcmRepository
import com.teltevik.world.dialer.DialerFragment
import com.teltevik.world.recent_calls.RecentCallsFragment
import com.teltevik.world.settings.SettingsFragment
import com.teltevik.world.utils.UserUtils
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class HomeActivity : HomeNavigationActivity() {
    /**
     * Re-evaluated on each read, but it is only read once, when scope is built, so every launch
     * runs on the Default pool rather than the main thread.
     */
    private val coroutineContext: CoroutineContext
        get() = Dispatchers.Default
    private val scope   = CoroutineScope(coroutineContext)
    /**
     * Built once per activity instance from the shared ApiFactory.fcmApi.
     */
    private val repository: FcmRepository = FcmRepository( ApiFactory.fcmApi )
    /**
     * Assigned in onCreate before showRatingScreen builds the submit callback that reads it.
     */
    private lateinit var viewModel : HomeViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProvider(this) gives back the same HomeViewModel across configuration changes
        // of this activity.
        viewModel = ViewModelProvider(this).get(HomeViewModel::class.java)

        // The calls run in this order on every onCreate, so the recent-calls tab is the starting
        // screen and the rating dialog comes last.
        initRemoteConfig()
        initAds()
        initFCM()
        showRecentCalls()
        showRatingScreen()
    }

    private fun initFCM() {
        // The Task this returns is not awaited, so the token request below starts whether or not
        // Play services are ready.
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this)
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    // A failed token fetch sends nothing and is not retried in this method.
                    return@addOnCompleteListener
                }

                // Get new FCM registration token
                val token = task.result

                sendRegistrationToServer(token)

            }
    }

    private fun sendRegistrationToServer(token: String) {
        Log.d("HomeActivity", "sendRegistrationTokenToServer()")
        // The header is read on the calling thread, before the coroutine starts, and captured for
        // the background send.
        val userAuthHeader = UserUtils.getUserAuthHeader(this)

        scope.launch {
            val tokenResponse = repository.sendToken(userAuthHeader, token)
            // The safe call logs "null" when sendToken returns no result.
            Log.d("HomeActivity", "web send feedback:${tokenResponse?.response}")
        }

    }

    private fun initRemoteConfig() {
        val firebaseRemoteConfig = Firebase.remoteConfig
        val configSettings = remoteConfigSettings {
            // 3600 seconds is one hour, the least time between fetches from the server.
            minimumFetchIntervalInSeconds = 3600
        }
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings)
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        // None of these three tasks is awaited; until the fetch activates, values come from the
        // defaults XML.
        firebaseRemoteConfig.fetchAndActivate()
    }

    private fun initAds() {
        val user = PreferenceUtility.getUser(this)
        // A user id is passed to Appodeal only when a stored user exists.
        if (user != null) {
            Appodeal.setUserId(user.userName)
        }
        Appodeal.initialize(this, "YOUR_APPODEAL_APP_KEY", 643, object: ApdInitializationCallback {
            override fun onInitializationFinished(errors: List<ApdInitializationError>?) {
            }
        })
    }

    /**
     * Nothing to set up here; the tab views are wired in setupListeners.
     */
    override fun initialiseUIComponents() {

    }

    /**
     * Maps each of the five tab layouts to its show method; all five ids must exist in
     * activity_home or findViewById fails the non-null cast.
     */
    override fun setupListeners() {
        val recentLayout: LinearLayout = findViewById(R.id.recentLayout)
        val contactsLayout: LinearLayout = findViewById(R.id.contactsLayout)
        val dialLayout: LinearLayout = findViewById(R.id.dialLayout)
        val creditLayout: LinearLayout = findViewById(R.id.creditLayout)
        val settingsLayout: LinearLayout = findViewById(R.id.settingsLayout)

        recentLayout.setOnClickListener { showRecentCalls() }
        contactsLayout.setOnClickListener { showContacts() }
        dialLayout.setOnClickListener { showDialScreen() }
        creditLayout.setOnClickListener { showCreditScreen() }
        settingsLayout.setOnClickListener { showSettings() }
    }

    private fun showRatingScreen() {
        // Written by onRatingChanged and read at form submit, so the feedback carries the last
        // rating chosen; toInt truncates, e.g. 3.5 becomes 3.
        var rating = 0f
        // The session count and threshold come from integer resources; the threshold is turned
        // into a float for the builder.
        val rateDialog = RatingDialog.Builder(this)
            .session(resources.getInteger(R.integer.rate_app_session_number))
            .threshold(resources.getInteger(R.integer.rate_app_threshold).toFloat())
            .title(getString(R.string.rate_app_dialog_title))
            .titleTextColor(R.color.primaryTextColor)
            .positiveButtonText(getString(R.string.rate_app_positive_button))
            .negativeButtonText(getString(R.string.rate_app_negative_button))
            .positiveButtonTextColor(R.color.iconColorPressedState)
            .negativeButtonTextColor(R.color.primaryTextColor)
            .formTitle(getString(R.string.rate_app_form_title))
            .formHint(getString(R.string.rate_app_form_hint))
            .formSubmitText(getString(R.string.rate_app_form_submit))
            .formCancelText(getString(R.string.rate_app_form_cancel))
            .ratingBarColor(R.color.colorPrimary)
            .playstoreUrl(getString(R.string.google_play_url))
            .onRatingChanged{ rate, thresholdPassed ->
                rating = rate
            }
            .onRatingBarFormSumbit { feedback ->
                viewModel.sendFeedback(this, rating.toInt(), feedback)
            }
            .build()

        // show is called on every onCreate; whether the dialog appears is left to the session
        // setting given to the builder.
        rateDialog.show()
    }

    /**
     * The tag passed to findFragmentByTag must equal the one in replace, or the lookup never hits
     * and each tap builds a new fragment; e.g. a second tap on Recent finds the tagged fragment
     * and puts that same instance back.
     */
    private fun showRecentCalls() {
        setRecentIconSelected()
        var recentCallsFragment = supportFragmentManager.findFragmentByTag("RecentCallsFragment") as? RecentCallsFragment

        if (recentCallsFragment == null) {
            recentCallsFragment = RecentCallsFragment.newInstance()
        }

        supportFragmentManager.beginTransaction()
            .replace(R.id.homeFrameLayout, recentCallsFragment, "RecentCallsFragment")
            .commit()
    }

    /**
     * Same find-or-create-then-replace pattern as showRecentCalls, under the "ContactsFragment"
     * tag.
     */
    private fun showContacts() {
        setContactsIconSelected()
        var contactsFragment = supportFragmentManager.findFragmentByTag("ContactsFragment") as? ContactsFragment

        if (contactsFragment == null) {
            contactsFragment = ContactsFragment.newInstance()
        }

        supportFragmentManager.beginTransaction()
            .replace(R.id.homeFrameLayout, contactsFragment, "ContactsFragment")
            .commit()
    }

    /**
     * Same pattern under the "DialerFragment" tag.
     */
    private fun showDialScreen() {
        setDialIconSelected()
        var dialerFragment = supportFragmentManager.findFragmentByTag("DialerFragment") as? DialerFragment

        if (dialerFragment == null) {
            dialerFragment = DialerFragment.newInstance()
        }

        supportFragmentManager.beginTransaction()
            .replace(R.id.homeFrameLayout, dialerFragment, "DialerFragment")
            .commit()
    }

    /**
     * Public, unlike the other tab methods, so code holding this activity can switch to the credit
     * tab.
     */
    fun showCreditScreen() {
        setCreditIconSelected()
        var creditFragment = supportFragmentManager.findFragmentByTag("CreditFragment") as? CreditFragment
        if (creditFragment == null) {
            creditFragment = CreditFragment.newInstance()
        }

        supportFragmentManager.beginTransaction()
            .replace(R.id.homeFrameLayout, creditFragment, "CreditFragment")
            .commit()
    }

    /**
     * Same pattern under the "SettingsFragment" tag.
     */
    private fun showSettings() {
        setSettingsIconSelected()
        var settingsFragment = supportFragmentManager.findFragmentByTag("SettingsFragment") as? SettingsFragment

        if (settingsFragment == null) {
            settingsFragment = SettingsFragment.newInstance()
        }

        supportFragmentManager.beginTransaction()
            .replace(R.id.homeFrameLayout, settingsFragment, "SettingsFragment")
            .commit()
    }
}
