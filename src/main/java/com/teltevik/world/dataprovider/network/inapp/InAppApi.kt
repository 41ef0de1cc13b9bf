/*
 * Retrofit interface that form-posts a payload as the json field and its signature as the
 * signature field to in_app.php, authorised by a header.
 */
package com.teltevik.world.dataprovider.network.inapp

import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

interface InAppApi {

    @FormUrlEncoded
    @POST("in_app.php")
    fun inappAsync(@Header("Authorization") authHeader: String, @Field("json") payload: String, @Field("signature") signature: String): Deferred<Response<InAppResponse>>
}
