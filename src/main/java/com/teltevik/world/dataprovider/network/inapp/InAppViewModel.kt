/*
 * Runs the in-app request off the main thread and publishes the reply through inAppLiveData. Each
 * getInAppData call builds the Authorization header from the credentials, launches on a
 * Default-dispatcher scope and posts whatever the repository returns.
 */
package com.teltevik.world.dataprovider.network.inapp

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.teltevik.world.dataprovider.network.ApiFactory
import com.teltevik.world.utils.UserUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class InAppViewModel : ViewModel() {

    private val coroutineContext: CoroutineContext
        get() = Dispatchers.Default

    private val scope = CoroutineScope(coroutineContext)

    val inAppLiveData = MutableLiveData<InAppResponse>()

    private val repository = InAppRepository(ApiFactory.inappApi)

    fun getInAppData(userName: String, password: String, json: String, signature: String) {
        val userAuthHeader = UserUtils.getUserAuthHeader(userName, password)
        scope.launch {
            val data = repository.inApp(userAuthHeader, json, signature)
            // postValue rather than setValue because this runs on a background thread; a null
            // result is posted as well.
            inAppLiveData.postValue(data)
        }

    }

}
