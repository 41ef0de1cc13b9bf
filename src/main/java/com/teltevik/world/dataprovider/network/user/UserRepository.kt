/*
 * Turns registration and login into suspend calls routed through the base repository's
 * safeApiCall, each awaiting the deferred Retrofit response.
 */
package com.teltevik.world.dataprovider.network.user

import com.teltevik.world.DeviceInfo
import com.teltevik.world.dataprovider.network.BaseRepository
import com.google.gson.Gson
import java.util.Locale

class UserRepository(private val api: UserApi) : BaseRepository() {

    suspend fun register(fbId: String, idToken: String, deviceInfo: DeviceInfo): LoginResponse? {
        return safeApiCall(
            {
                // The language is the default locale's language code, such as "en". The device
                // info goes to the server as one JSON string built by Gson in a single form field.
                val language = Locale.getDefault().language
                val deviceInfoJson = Gson().toJson(deviceInfo)
                api.registerAsync(fbId, idToken, language, deviceInfoJson).await()
            },
            "Error while registration"
        )
    }

    suspend fun login(authHeader: String): LoginResponse? {
        return safeApiCall(
            { api.loginAsync(authHeader).await() },
            "Error while registration"
        )
    }
}
