/*
 * Retrofit interface that form-posts a rating integer and a description string to feedback.php
 * with the caller's Authorization header, returning a Deferred response whose body is a
 * BaseResponse.
 */
package com.teltevik.world.dataprovider.network.feedback

import com.teltevik.world.dataprovider.network.BaseResponse
import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

interface FeedbackApi {

    @FormUrlEncoded
    @POST("feedback.php")
    fun sendFeedbackAsync(@Header("Authorization") authHeader: String, @Field("rating")rating: Int, @Field("description")description: String): Deferred<Response<BaseResponse>>
}
