/*
 * Forwards the payload and signature to InAppApi, awaits the Deferred within safeApiCall and hands
 * back a nullable InAppResponse carrying the credit counts.
 */
package com.teltevik.world.dataprovider.network.inapp

import com.teltevik.world.dataprovider.network.BaseRepository

class InAppRepository(private val api: InAppApi) : BaseRepository() {

    suspend fun inApp(authHeader: String, payload: String, signature: String) : InAppResponse? {
        return safeApiCall(
            call = {api.inappAsync(authHeader, payload, signature).await()},
            errorMessage = "Error while in-app purchase"
        )
    }

}
