/*
 * Sends a token through FcmApi by awaiting the Deferred inside BaseRepository's safeApiCall, which
 * takes the call and an error message and yields the nullable result returned here.
 */
package com.teltevik.world.dataprovider.network.fcm

import com.teltevik.world.dataprovider.network.BaseRepository
import com.teltevik.world.dataprovider.network.BaseResponse

class FcmRepository(private val api: FcmApi) : BaseRepository() {
    suspend fun sendToken(authHeader: String, token: String) : BaseResponse? {
        return safeApiCall(
            call = {api.sendTokenAsync(authHeader, token).await()},
            errorMessage = "Error while sending feedback"
        )
    }
}
