/*
 * Retrofit contract for the version check, a form-encoded POST to version.php carrying the
 * Authorization header and a version field.
 */
package com.teltevik.world.dataprovider.network.version

import com.teltevik.world.dataprovider.network.BaseResponse
import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

interface VersionApi {

    /**
     * Returning Deferred needs a coroutine-aware call adapter on the Retrofit instance that builds
     * this interface.
     */
    @POST("version.php")
    @FormUrlEncoded
    fun checkVersionAsync(
        @Header("Authorization") authHeader: String,
        @Field("version") version: String
    ): Deferred<Response<BaseResponse>>

}
