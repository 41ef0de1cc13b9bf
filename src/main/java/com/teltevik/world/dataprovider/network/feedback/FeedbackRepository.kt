/*
 * Passes the header, rating and description straight to FeedbackApi, awaits the Deferred inside
 * safeApiCall and returns its nullable BaseResponse, so callers must invoke it from a coroutine.
 */
package com.teltevik.world.dataprovider.network.feedback

import com.teltevik.world.dataprovider.network.BaseRepository
import com.teltevik.world.dataprovider.network.BaseResponse

class FeedbackRepository(private val api: FeedbackApi) : BaseRepository() {

    suspend fun sendFeedback(authHeader: String, rating: Int, description: String) : BaseResponse? {
        return safeApiCall(
            call = {api.sendFeedbackAsync(authHeader, rating, description).await()},
            errorMessage = "Error while sending feedback"
        )
    }


}
