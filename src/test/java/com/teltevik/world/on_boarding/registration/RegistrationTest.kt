/*
 * Runs RegistrationActivity in anonymous mode against the test backend and the SIP service. Each
 * test starts with no SIP account and the Firebase installation id in fbId. registerEndsOnHome
 * builds the activity and runs an optional step while registration works. It then waits for the
 * activity to finish and checks that it opened HomeActivity and marked onboarding done. The tests
 * then read preferences, the backend user keyed by fbId, the Firebase Auth user and the SIP
 * registration code that the service reports by broadcast.
 */
package com.teltevik.world.on_boarding.registration

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.telephony.TelephonyManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import backend.BackendServer
import com.teltevik.world.AppTest
import com.teltevik.world.PreferenceUtility
import com.teltevik.world.home.HomeActivity
import com.teltevik.world.user.UserModel
import com.teltevik.world.utils.SipUtils
import java.util.Locale
import net.gotev.sipservice.BroadcastEventEmitter
import net.gotev.sipservice.SipAccountData
import net.gotev.sipservice.SipServiceCommand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class RegistrationTest : AppTest() {

    private lateinit var fbId: String

    @Before
    fun noSipAccount() {
        // The installation id arrives through a Task listener on the main looper
        idleUntil { app.getFBId() != null }
        fbId = app.getFBId()!!
        // With no account, registration goes through sign-up. The last test sets an account itself
        // to skip it.
        SipServiceCommand.resetAccounts(app)
    }

    /** Runs anonymous registration and checks that it ends on the home screen, onboarding done. */
    private fun registerEndsOnHome(whileRegistering: () -> Unit = {}) {
        val intent = Intent(app, RegistrationActivity::class.java).putExtra("anonymous", true)
        val activity: Activity = Robolectric.buildActivity(RegistrationActivity::class.java, intent).setup().get()
        // Runs before the wait, so it can watch for retries while registration is still in
        // progress.
        whileRegistering()
        idleUntil { activity.isFinishing }
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(PreferenceUtility.isUserFinishedOnBoarding(app))
    }

    /** The SIP service's registration code for the account, as its broadcast reports it. */
    private fun sipRegistrationCode(account: String): Int {
        // -1 means no answer yet. The intent extra's default is also -1, so a broadcast without
        // the code keeps the wait going.
        var code = -1
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                code = intent.getIntExtra("registrationCode", -1)
            }
        }
        val action = BroadcastEventEmitter.getAction(BroadcastEventEmitter.BroadcastAction.REGISTRATION)
        // The receiver is registered before the status request, so the answer cannot arrive
        // unheard.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter(action))
        SipServiceCommand.getRegistrationStatus(app, account)
        idleUntil { code != -1 }
        return code
    }

    @Test
    fun anonymousRegistrationSignsUpSetsSipAccountLogsInAndOpensHome() {
        // The SIM country "de" is expected back upper-cased, as "DE".
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("de")
        // Known to the backend from an earlier install, with a balance that registering keeps
        backend.users[fbId] = BackendServer.User("old-uid", 35, "en", "{}")
        registerEndsOnHome()
        val uid = app.fBAuth.currentUser!!.uid
        // register.php got the ID token of the anonymous user, login.php took fbId:uid
        assertEquals(uid, backend.users.getValue(fbId).password)
        assertEquals(UserModel(null, fbId, uid), PreferenceUtility.getUser(app))
        assertEquals("DE", PreferenceUtility.getCountryIso(app))
        assertEquals(35, PreferenceUtility.getCreditStatus(app))
        // 200 is SIP's success code, as reported for the account built from fbId.
        assertEquals(200, sipRegistrationCode(SipUtils.getAccount(fbId)))
    }

    @Test
    fun refusedRegistrationIsRetriedOnceAfterTheDelay() {
        // With no language the backend refuses the first registration; the retry has one again
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.ROOT)
        fun retries() = ShadowLog.getLogsForTag(RegistrationActivity.TAG).count { it.msg == "startSipWithDelay called" }
        registerEndsOnHome {
            // Restoring the default in finally keeps a timed-out wait from leaving Locale.ROOT set
            // for later tests.
            try {
                idleUntil { retries() == 1 }
            } finally {
                Locale.setDefault(locale)
            }
        }
        // After the activity finishes the count is still 1, so there was no second retry.
        assertEquals(1, retries())
    }

    @Test
    fun registeredSipAccountGoesStraightHome() {
        // With an account already set, registration goes straight home without sign-up or login,
        // so no Firebase user or stored user exists afterwards.
        SipServiceCommand.setAccount(app, SipAccountData().apply { setUsername(SipUtils.getAccountWoSIP(fbId)) })
        registerEndsOnHome()
        assertNull(app.fBAuth.currentUser)
        assertNull(PreferenceUtility.getUser(app))
    }
}
