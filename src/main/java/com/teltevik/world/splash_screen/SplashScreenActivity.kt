/*
 * Chooses the screen that follows the splash. It refreshes the stored price list, then, for users
 * who finished onboarding, checks the app version and logs in before moving on. Each step asks the
 * ViewModel and waits on its LiveData, whose observer starts the next step, so the steps run in
 * that order. A null version or login result shows a toast and leaves this screen open.
 */
package com.teltevik.world.splash_screen

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.teltevik.world.TelteVikActivity
import com.teltevik.world.TelteVikApplication
import com.teltevik.world.PreferenceUtility
import com.teltevik.world.R
import com.teltevik.world.dataprovider.network.BaseResponse
import com.teltevik.world.dataprovider.network.price_list.PriceListResponse
import com.teltevik.world.dataprovider.network.user.LoginResponse
import com.teltevik.world.home.HomeActivity
import com.teltevik.world.on_boarding.OnBoardingActivity
import com.teltevik.world.update.ForceUpdateActivity
import com.teltevik.world.utils.UserUtils

class SplashScreenActivity : TelteVikActivity() {

    private lateinit var viewModel: SplashScreenViewModel

    override fun getApplicationLayout() = R.layout.activity_splash_screen

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        hideStatusBar()
        getData()
    }

    override fun initialiseUIComponents() {
        // no UI components defined for this activity
    }

    override fun setupListeners() {
        // no UI components defined for this activity
    }

    private fun getData() {
        viewModel = ViewModelProvider(this).get(SplashScreenViewModel::class.java)
        // Passes the locally stored price list version; the answer is saved only when its response
        // is "OK".
        viewModel.fetchPriceList(PreferenceUtility.getPriceListVersion(this))
        viewModel.priceListLiveData.observe(this) { data: PriceListResponse? ->
            // Each observer here takes one answer, so a repeated or stale one starts no second
            // version check, login or screen.
            viewModel.priceListLiveData.removeObservers(this)
            if (data != null) {
                if (data.response == "OK") {
                    saveNewPriceList(data)
                }
            } else {
                showNoInternetConnectionToast()
            }
            // Runs after every price list outcome, including a null one, so a failed price list
            // fetch still lets the version check and navigation go ahead.
            checkApplicationVersion()
        }
    }

    private fun saveNewPriceList(response: PriceListResponse) {
        // A response without a version keeps the old stored version number, while the list itself
        // is still passed on to be saved.
        response.version?.let { priceListVersion ->
            PreferenceUtility.setPriceListVersion(this, priceListVersion)
        }
        viewModel.savePriceList(response)
    }

    private fun checkApplicationVersion() {
        // Users who have not finished onboarding skip the version check and login and go straight
        // to onboarding.
        if (PreferenceUtility.isUserFinishedOnBoarding(this)) {
            viewModel.checkAppVersion(this)
            viewModel.appVersionLiveData.observe(this) { response: BaseResponse? ->
                viewModel.appVersionLiveData.removeObservers(this)
                if (response != null) {
                    // Only the exact string "ERROR" forces the update; any other non-null
                    // response, such as "OK", continues to login.
                    if (response.response == "ERROR") {
                        startForceUpdate()
                    } else {
                        loginUser()
                    }
                } else {
                    showNoInternetConnectionToast()
                }
            }
        } else {
            showNextScreen()
        }
    }

    private fun loginUser() {
        // ViewModelProvider returns the instance already held for this activity, so the earlier
        // steps' state is kept.
        viewModel = ViewModelProvider(this).get(
            SplashScreenViewModel::class.java
        )
        viewModel.loginUser(this)
        viewModel.loginLiveData.observe(this) { data: LoginResponse? ->
            viewModel.loginLiveData.removeObservers(this)
            if (data != null) {
                // An "ERROR" login signs out and clears the onboarding flag, so showNextScreen
                // then opens onboarding instead of home. A response other than "ERROR" or "OK"
                // still moves on without saving user data.
                if (data.response == "ERROR") {
                    (application as TelteVikApplication).fBAuth.signOut()
                    PreferenceUtility.setUserFinishedOnBoarding(this@SplashScreenActivity, false)
                } else if (data.response == "OK") {
                    UserUtils.saveUserData(this, data)
                }
                showNextScreen()
            } else {
                showNoInternetConnectionToast()
            }
        }
    }

    private fun showNoInternetConnectionToast() {
        Toast.makeText(
            this,
            R.string.no_internet_connection,
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun showNextScreen() {
        if (PreferenceUtility.isUserFinishedOnBoarding(this)) {
            showHomeScreen()
        } else {
            startOnBoarding()
        }
    }

    private fun showHomeScreen() {
        startActivity(Intent(this, HomeActivity::class.java))
        // Finishing removes the splash screen from the back stack, so Back does not return to it.
        finish()
    }

    private fun startOnBoarding() {
        startActivity(Intent(this, OnBoardingActivity::class.java))
        finish()
    }

    private fun startForceUpdate() {
        startActivity(Intent(this, ForceUpdateActivity::class.java))
        finish()
    }
}
