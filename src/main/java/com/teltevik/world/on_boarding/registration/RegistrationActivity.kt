/*
 * Runs onboarding by asking the SIP service whether the account derived from the stored id is
 * registered, then either opens the home screen or goes through sign-in and backend setup. Status
 * reports arrive in onRegistration. A missing or rejected account starts Firebase sign-in, which
 * is anonymous or by phone through FirebaseUI, then fetches a fresh ID token, registers on the
 * backend, sets the SIP account and logs in on the backend. Token and backend failures fall back
 * to startSipWithDelay, which re-reads the id and queries the status again after a pause. Sign-in
 * failures close the screen.
 */
package com.teltevik.world.on_boarding.registration

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.ViewModelProvider
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.FirebaseAuthUIActivityResultContract
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult
import com.teltevik.world.DeviceInfo
import com.teltevik.world.TelteVikActivity
import com.teltevik.world.TelteVikApplication
import com.teltevik.world.PreferenceUtility
import com.teltevik.world.R
import com.teltevik.world.home.HomeActivity
import com.teltevik.world.user.UserModel
import com.teltevik.world.utils.SipUtils
import com.teltevik.world.utils.UserUtils
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import net.gotev.sipservice.Logger
import net.gotev.sipservice.SipServiceCommand

class RegistrationActivity : TelteVikActivity(), SipRegistrationListener {

    companion object {
        const val TAG = "RegistrationActivity"
        private const val SIGN_IN_KEY = 123
    }

    /**
     * Read from the "anonymous" intent extra. When no Firebase user exists, it picks anonymous
     * sign-in over the phone sign-in screen.
     */
    private var isAnonymous: Boolean = false
    private lateinit var viewModel: RegistrationViewModel
    /**
     * Built with this activity, its own SipRegistrationListener. It listens only between onResume
     * and onPause.
     */
    private val registrationReceiver: BEReceiver = BEReceiver(this)
    private var fbAuth: FirebaseAuth? = null
    /**
     * The SIP account name is derived from this id; null or empty means there is nothing to query
     * yet. startSipWithDelay reloads it from the application before each retry.
     */
    private var fbId: String? = null
    /**
     * Set up as a property initializer because the Activity Result API requires registration
     * before the activity is STARTED. Results go to onSignInResult.
     */
    private val signInLauncher: ActivityResultLauncher<Intent> =registerForActivityResult(
        FirebaseAuthUIActivityResultContract()) { res ->onSignInResult(res) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isAnonymous = intent.getBooleanExtra("anonymous", false)
        initData()
        // Must follow initData, because startSip reads fbId.
        startSip()
    }

    override fun initialiseUIComponents() {
    }

    override fun setupListeners() {
    }

    override fun getApplicationLayout(): Int {
        return R.layout.activity_registration
    }

    private fun initData() {
        viewModel = ViewModelProvider(this).get(RegistrationViewModel::class.java)
        fbAuth = (application as TelteVikApplication).fBAuth
        fbId = (application as TelteVikApplication).getFBId()
    }

    private fun startSip() {
        val id = fbId
        // With no id there is no account to ask about, so it waits and tries again.
        if (id.isNullOrEmpty()) {
            startSipWithDelay()
        } else {
            Log.d(TAG, "startSip called for ${SipUtils.getAccount(id)}")
            // Only requests the status; nothing is returned here, and the flow goes on in
            // onRegistration.
            SipServiceCommand.getRegistrationStatus(this, SipUtils.getAccount(id))
        }
    }

    override fun onPause() {
        // Pairs with the register call in onResume, so each resume adds one registration and each
        // pause removes it.
        registrationReceiver.unregister(this)
        super.onPause()

    }

    override fun onResume() {
        registrationReceiver.register(this)
        super.onResume()
    }

    override fun onRegistration(accountID: String, registrationStateCode: Int) {
        Logger.debug(
            TAG, "onRegistration - accountID: "
                    + accountID + ", registrationStateCode: " + registrationStateCode
        )
        // No account or credentials rejected: sign out and register again
        if (accountID.isEmpty() ||
            registrationStateCode == 403 ||
            registrationStateCode == 401
        ) {
            // Signing out makes startRegistration find no current user, so it goes through sign-in
            // again instead of reusing the rejected account.
            fbAuth?.signOut()
            startRegistration()
        }
        // Checked separately from the rejection case. A 200 for any other account, or any report
        // while fbId is null, does not open home, because only the exact string from
        // SipUtils.getAccount(fbId) matches.
        if (accountID == fbId?.let { SipUtils.getAccount(it) } && registrationStateCode == 200) {
            startHomeScreen()
        }
    }

    private fun startHomeScreen() {
        // Marks onboarding as done before leaving.
        PreferenceUtility.setUserFinishedOnBoarding(this, true)
        val intent = Intent(this, HomeActivity::class.java)
        // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from home cannot
        // return to this screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    private fun startRegistration() {
        Log.d(TAG, "startRegistration called")
        // Drops existing SIP accounts first; setSipAccount adds the new one only after the backend
        // accepts the user.
        SipServiceCommand.resetAccounts(this)
        // An existing Firebase user skips sign-in and goes straight to the backend.
        if (fbAuth!!.currentUser != null) {
            Logger.debug(TAG, "startRegistration - existing FireBase Auth")
            registerUser()
        } else {
            Logger.debug(TAG, "startRegistration - no FireBase Auth")
            if(isAnonymous) {
                fbAuth!!.signInAnonymously()
                    .addOnCompleteListener(this) { task ->
                        if (task.isSuccessful) {
                            // Sign in success, register the user on the backend
                            Log.d(TAG, "signInAnonymously:success")
                            registerUser()
                        } else {
                            // If sign in fails, close the screen.
                            Log.w(TAG, "signInAnonymously:failure", task.exception)
                            finish()
                        }
                    }
            }else {
                // Phone number is the only provider offered, and Smart Lock is off.
                val signInIntent = AuthUI.getInstance()
                    .createSignInIntentBuilder()
                    .setIsSmartLockEnabled(false)
                    .setTheme(R.style.LoginTheme)
                    .setLogo(R.mipmap.ic_launcher)
                    .setTosAndPrivacyPolicyUrls(
                        "https://www.voiceapp.example/ts_and_cs.html",
                        "https://www.voiceapp.example/privacy.html"
                    )
                    .setAvailableProviders(
                        listOf(
                            AuthUI.IdpConfig.PhoneBuilder().build(),
                        )
                    )
                    .build()

                signInLauncher.launch(signInIntent)
            }
            }
    }


    private fun registerUser() {
        Log.d(TAG, "registerOnBackend called")
        val user = fbAuth?.currentUser
        if (user != null) {
            // Passing true forces a token refresh instead of returning a cached token.
            user.getIdToken(true)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        Logger.debug(TAG, "registerOnBackend - got Firebase token")
                        val idToken = task.result!!.token
                        sendWebRegister(idToken!!, user)
                    } else {
                        Logger.error(TAG, "registerOnBackend - ERROR Firebase token")
                        // A token failure retries from the status check rather than closing the
                        // screen.
                        startSipWithDelay()
                    }
                }
        } else {
            startSipWithDelay()
        }
    }

    private fun sendWebRegister(idToken: String, fbUser: FirebaseUser) {
        // registerUser replaces registrationLiveData, so observe must come after this call to
        // attach to this request's data and not to a stale earlier one.
        viewModel.registerUser(fbId!!, idToken, DeviceInfo(this))
        viewModel.registrationLiveData.observe(this) { response ->
            Log.d(TAG, "web register response:" + response + ".response")
            if (response != null && response.response == "OK") {
                // The SIP account is set only after the backend answers "OK". Its password is the
                // same uid that loginUser sends as the password.
                viewModel.setSipAccount(this, fbUser, fbId!!)
                loginUser(fbUser)
            } else {
                startSipWithDelay()
            }
        }
    }

    private fun saveUser(fbUser: FirebaseUser) {
        // Nothing is saved when fbId is null.
        val userModel = fbId?.let { UserModel(fbUser.phoneNumber, it, fbUser.uid) }
        userModel?.let { PreferenceUtility.saveUser(this, it) }

    }

    private fun loginUser(fbUser: FirebaseUser) {
        // Sends fbId as the user name and the Firebase uid as the password. Observe follows
        // because login replaces loginLiveData.
        viewModel.login(fbId!!, fbUser.uid)
        viewModel.loginLiveData.observe(this) { response ->
            Log.d(TAG, "web login response:" + response + ".response")
            // A null response or anything other than "OK" counts as failure and retries.
            if (response?.response == "OK") {
                saveUser(fbUser)
                UserUtils.saveUserData(this, response)
                startHomeScreen()
            } else
                startSipWithDelay()
        }
    }

    private fun startSipWithDelay() {
        Log.d(
            TAG, "startSipWithDelay called"
        )
        // Re-read before the wait so the next startSip can use an id set since onCreate.
        fbId = (application as TelteVikApplication).getFBId()
        // Sleeping on a plain background thread keeps the UI thread free; the retry goes back to
        // it through runOnUiThread.
        Thread {
            try {
                Thread.sleep(SipUtils.regDelayMillis)
            } catch (e: InterruptedException) {
                // An interrupt ends the wait early, but the retry still runs.
                e.printStackTrace()
            }
            // A screen closed in the meantime issues no more SIP commands.
            runOnUiThread { if (!isDestroyed) startSip() }
        }.start()
    }

    private fun onSignInResult(result: FirebaseAuthUIAuthenticationResult) {
        // RESULT_OK means FirebaseUI signed the user in, so registerUser finds a current user.
        if (result.resultCode == RESULT_OK) {
            // Successfully signed in
            registerUser()
        } else {
            // Sign in failed or was cancelled: close the screen
            finish()
        }
    }
}
