/*
 * Retrofit interface that form-posts a single token field to token.php with a caller-supplied
 * Authorization header and returns a Deferred HTTP response.
 */
package com.teltevik.world.dataprovider.network.fcm

import com.teltevik.world.dataprovider.network.BaseResponse
import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

interface FcmApi {

    @FormUrlEncoded
    @POST("token.php")
    fun sendTokenAsync(@Header("Authorization") authHeader: String, @Field("token") token: String): Deferred<Response<BaseResponse>>
}
