/*
 * Provides the backend calls and the SIP account setup used by the registration screen.
 * registerUser and login each start a repository request on a background coroutine and post the
 * response into a LiveData that the activity observes. setSipAccount gives the SIP service an
 * account built from the user's ids. Callers must read the LiveData fields after starting a
 * request, because each request replaces them.
 */
package com.teltevik.world.on_boarding.registration

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.teltevik.world.DeviceInfo
import com.teltevik.world.dataprovider.network.ApiFactory
import com.teltevik.world.dataprovider.network.user.LoginResponse
import com.teltevik.world.dataprovider.network.user.UserRepository
import com.teltevik.world.utils.SipUtils
import com.teltevik.world.utils.UserUtils
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.gotev.sipservice.SipAccountData
import net.gotev.sipservice.SipServiceCommand
import kotlin.coroutines.CoroutineContext

class RegistrationViewModel : ViewModel() {
    private val coroutineContext: CoroutineContext
        get() = Dispatchers.Default
    /**
     * Uses Dispatchers.Default, so requests run off the main thread, which is why results are
     * posted with postValue and not setValue.
     */
    private val scope = CoroutineScope(coroutineContext)

    private val repository: UserRepository = UserRepository(ApiFactory.userApi)
    /**
     * Each request gets a new LiveData, so an observer added for a retry hears only its own answer,
     * not the earlier failed one.
     */
    var registrationLiveData = MutableLiveData<LoginResponse>()
    /**
     * Replaced on each login, for the same reason as registrationLiveData.
     */
    var loginLiveData = MutableLiveData<LoginResponse>()

    fun registerUser(fbId: String, idToken: String, deviceInfo: DeviceInfo) {
        registrationLiveData = MutableLiveData()
        scope.launch {
            val response = repository.register(fbId, idToken, deviceInfo)
            registrationLiveData.postValue(response)
        }
    }

    fun login(userName: String, password: String) {
        // UserUtils builds the header from the given name and password before the request starts.
        val authHeader = UserUtils.getUserAuthHeader(userName, password)
        loginLiveData = MutableLiveData()
        scope.launch {
            val response = repository.login(authHeader)
            loginLiveData.postValue(response)
        }
    }

    fun setSipAccount(context: Context, fbUser: FirebaseUser, fbId: String) {
        Log.d(RegistrationActivity.TAG, "setSipAccount called with:$fbId")
        val account = SipAccountData()
        // TCP transport is off; host, port and realm come from SipUtils.
        account.setTcpTransport(false)
        account.setHost(SipUtils.sipDomain)
        account.setPort(SipUtils.sipPort)
        account.setRealm(SipUtils.sipRealm)
        // The user name is derived from fbId. The password is the Firebase uid, the same value the
        // activity uses as the backend login password.
        account.setUsername(SipUtils.getAccountWoSIP(fbId))
        account.setPassword(fbUser.uid)
        SipServiceCommand.setAccount(context, account)

    }
}
