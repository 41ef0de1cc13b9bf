/*
 * Runs the splash screen's network calls and the price list save on background coroutines. Each
 * network result goes to the activity through its own LiveData, so the activity calls a request,
 * then observes the matching LiveData.
 */
package com.teltevik.world.splash_screen

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.teltevik.world.DeviceInfo
import com.teltevik.world.dataprovider.DataProvider
import com.teltevik.world.dataprovider.network.ApiFactory
import com.teltevik.world.dataprovider.network.BaseResponse
import com.teltevik.world.dataprovider.network.price_list.PriceListRepository
import com.teltevik.world.dataprovider.network.price_list.PriceListResponse
import com.teltevik.world.dataprovider.network.user.LoginResponse
import com.teltevik.world.dataprovider.network.user.UserRepository
import com.teltevik.world.dataprovider.network.version.AppVersionRepository
import com.teltevik.world.utils.UserUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

class SplashScreenViewModel : ViewModel() {

    /**
     * Every coroutine launched by scope runs on the Default dispatcher unless a call switches
     * context, as savePriceList does.
     */
    private val coroutineContext: CoroutineContext
        get() = Dispatchers.Default

    val priceListLiveData = MutableLiveData<PriceListResponse>()
    private val scope = CoroutineScope(coroutineContext)
    private val priceListRepository = PriceListRepository(ApiFactory.priceListApi)
    private val applicationVersionRepository = AppVersionRepository(ApiFactory.versionApi)
    private val userRepository = UserRepository(ApiFactory.userApi)
    val appVersionLiveData: MutableLiveData<BaseResponse> = MutableLiveData()
    val loginLiveData: MutableLiveData<LoginResponse> = MutableLiveData()

    private val priceListDao =
        DataProvider.getInstance()?.database?.priceListDao()

    fun fetchPriceList(priceListVersion: Int) {
        scope.launch {
            val data = priceListRepository.getPriceList(priceListVersion)
            // postValue is used because this runs off the main thread; observers get the value on
            // the main thread, and the activity treats a null value as no connection.
            priceListLiveData.postValue(data)
        }
    }

    fun savePriceList(response: PriceListResponse) {
        scope.launch {
            withContext(Dispatchers.IO) {
                // A null list leaves the stored table unchanged. Otherwise all rows are deleted
                // before the new list is inserted, so the table holds only the latest list. With
                // no DAO available, nothing is stored.
                response.priceList?.let { priceList ->
                    priceListDao?.deleteAll()
                    priceListDao?.insertPriceList(priceList)
                }
            }
        }
    }

    fun checkAppVersion(context: Context) {
        val authHeader = UserUtils.getUserAuthHeader(context)
        // Header and version are read on the calling thread before the launch; the !! throws if
        // DeviceInfo reports no version.
        val version = DeviceInfo(context).appVersion!!
        scope.launch {
            val result = applicationVersionRepository.checkApplicationVersion(
                authHeader,
                version
            )
            appVersionLiveData.postValue(result)
        }
    }

    fun loginUser(context: Context) {
        val authHeader = UserUtils.getUserAuthHeader(context)
        scope.launch {
            val result = userRepository.login(authHeader)
            loginLiveData.postValue(result)
        }
    }
}
