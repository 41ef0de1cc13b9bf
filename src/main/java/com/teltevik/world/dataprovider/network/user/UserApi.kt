/*
 * Declares two user endpoints that return deferred login responses. Registration posts the id,
 * token, language and device info as form fields, while login is a GET that sends only an
 * Authorization header.
 */
package com.teltevik.world.dataprovider.network.user

import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface UserApi {

    @FormUrlEncoded
    @POST("register.php")
    fun registerAsync(
        @Field("guid") fbId: String,
        @Field("token") idToken: String,
        @Field("language") language: String,
        @Field("deviceinfo") deviceInfo: String): Deferred<Response<LoginResponse>>

    @GET("login.php")
    fun loginAsync(@Header("Authorization")authHeader: String): Deferred<Response<LoginResponse>>
}
