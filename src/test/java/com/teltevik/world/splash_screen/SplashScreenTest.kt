/*
 * Runs the splash screen against the backend and checks which screen it opens next and what it
 * stores on the way: the price list, credit balance, wheel values and call limits. startEndsOn
 * builds the activity, waits until it is finishing and returns the class of the activity it
 * started. Each test prepares preferences, database rows or backend fields before that call,
 * because the splash reads them as it starts. rate looks up a rate by area code and gives null
 * when no row matches.
 */
package com.teltevik.world.splash_screen

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable
import backend.MIN_DURATION
import backend.PRICE_LIST_VERSION
import backend.RINGING_DISCONNECT
import backend.WHEEL_VALUES
import com.teltevik.world.AppTest
import com.teltevik.world.PreferenceUtility
import com.teltevik.world.dataprovider.DataProvider
import com.teltevik.world.dataprovider.database.entity.PriceListModel
import com.teltevik.world.dataprovider.network.ApiFactory
import com.teltevik.world.dataprovider.network.price_list.PriceListRepository
import com.teltevik.world.dataprovider.network.price_list.PriceListResponse
import com.teltevik.world.dataprovider.network.user.LoginResponse
import com.teltevik.world.dataprovider.network.user.UserRepository
import com.teltevik.world.utils.UserUtils
import com.teltevik.world.home.HomeActivity
import com.teltevik.world.on_boarding.OnBoardingActivity
import com.teltevik.world.update.ForceUpdateActivity
import com.teltevik.world.user.UserModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SplashScreenTest : AppTest() {

    /**
     * A getter, so DataProvider is asked for the database on each use.
     */
    private val dao get() = DataProvider.getInstance().database.priceListDao()

    // Room refuses queries on the main thread, which is the test's thread here.
    private fun rate(areaCode: String) = runBlocking(Dispatchers.IO) { dao.getPricingForNumber(areaCode)?.rate }

    /** Starts the splash screen and returns the screen it opens when it finishes. */
    private fun startEndsOn(timeoutMillis: Long = 10000): Class<*> {
        val splash: Activity = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        idleUntil(timeoutMillis) { splash.isFinishing }
        // component is read with !!, so a splash that started an implicit intent would fail here
        // with a NullPointerException.
        return Class.forName(shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun firstStartFetchesPriceListAndOpensOnboarding() {
        assertEquals(OnBoardingActivity::class.java, startEndsOn())
        // Polled because the price list may be written after the splash has already moved on.
        idleUntil { rate("44") != null }
        assertEquals("0.003", rate("44"))
        assertEquals(PRICE_LIST_VERSION, PreferenceUtility.getPriceListVersion(app))
    }

    @Test
    fun onboardedUserWithCurrentPriceListLogsInAndOpensHome() {
        // getValue throws if the backend does not know the user. The 35 credits must reach the
        // stored balance through login.
        backend.users.getValue(registeredUser().userName).credits = 35
        PreferenceUtility.setUserFinishedOnBoarding(app, true)
        PreferenceUtility.setPriceListVersion(app, PRICE_LIST_VERSION)
        // Rate 0.9 differs from the backend's 0.003, so the last assertion can tell a kept list
        // from a fetched one.
        runBlocking(Dispatchers.IO) { dao.insertPriceList(listOf(PriceListModel(2, "44", "0.9"))) }
        assertEquals(HomeActivity::class.java, startEndsOn())
        assertEquals(35, PreferenceUtility.getCreditStatus(app))
        assertEquals(WHEEL_VALUES, PreferenceUtility.getLuckyWheelValues(app))
        assertEquals(MIN_DURATION, PreferenceUtility.getMinDuration(app))
        assertEquals(RINGING_DISCONNECT, PreferenceUtility.getRingingDisconnect(app))
        // The stored version was current, so the backend sent no list and the kept one stays
        assertEquals("0.9", rate("44"))
    }

    @Test
    fun priceListAndLoginAnswersSurviveParcelling() {
        registeredUser()
        // Writes the object to a Parcel, rewinds to position 0 and reads it back through the
        // creator, then recycles the parcel. Without the rewind, reading would start after the
        // written data.
        fun <T : Parcelable> T.parcelled(creator: Parcelable.Creator<T>): T {
            val parcel = Parcel.obtain()
            writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            return creator.createFromParcel(parcel).also { parcel.recycle() }
        }
        val prices = runBlocking { PriceListRepository(ApiFactory.priceListApi).getPriceList(0) }!!.parcelled(PriceListResponse)
        assertEquals(listOf("OK", PRICE_LIST_VERSION, "0.003"), listOf(prices.response, prices.version, prices.priceList!!.first { it.areaCode == "44" }.rate))
        val login = runBlocking { UserRepository(ApiFactory.userApi).login(UserUtils.getUserAuthHeader(app)) }!!.parcelled(LoginResponse)
        // Login's credits, minimum duration and ringing disconnect are compared as strings. A
        // newly registered user is expected to hold "0" credits.
        assertEquals(listOf("OK", "0", WHEEL_VALUES, MIN_DURATION.toString(), RINGING_DISCONNECT.toString()),
            listOf(login.response, login.credits, login.luckyWheelValues, login.minDuration, login.ringingDisconnect))
    }

    @Test
    fun loginRejectedSignsOutAndReturnsToOnboarding() {
        // A user the backend does not know, so login is refused.
        PreferenceUtility.saveUser(app, UserModel(null, "unknown", "nopass"))
        PreferenceUtility.setUserFinishedOnBoarding(app, true)
        // Signed in first so the test can see the refused login sign the app out again.
        app.fBAuth.signInAnonymously()
        assertEquals(OnBoardingActivity::class.java, startEndsOn())
        assertNull(app.fBAuth.currentUser)
        assertFalse(PreferenceUtility.isUserFinishedOnBoarding(app))
    }

    @Test
    fun unsupportedAppVersionOpensForceUpdateWithoutLogin() {
        registeredUser()
        PreferenceUtility.setUserFinishedOnBoarding(app, true)
        val lowest = backend.lowestAppVersion
        backend.lowestAppVersion = "99"
        // finally puts the lowest version back even when the assertion fails, so later tests are
        // not sent to the update screen.
        try {
            assertEquals(ForceUpdateActivity::class.java, startEndsOn())
        } finally {
            backend.lowestAppVersion = lowest
        }
        // The balance stays at 0, consistent with no login having run.
        assertEquals(0, PreferenceUtility.getCreditStatus(app))
    }

    @Test
    fun failedPriceListRequestShowsNoInternetToastAndStillMovesOn() {
        // Holding the backend stand-in's lock stalls its answers, so the request runs into the
        // client's 10 s read timeout as it would with no network.
        val next = synchronized(backend) { startEndsOn(20000) }
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
        assertEquals(OnBoardingActivity::class.java, next)
        // The version stays 0 because no price list was stored.
        assertEquals(0, PreferenceUtility.getPriceListVersion(app))
    }
}
