/*
 * Builds the Retrofit service interfaces for every backend area from one shared OkHttp client and
 * one Gson instance. Each request passes through the auth interceptor and then through Stetho's
 * network interceptor, and lenient Gson parses the responses. The services are created once, when
 * the object is first used, so the base URL is fixed from then on.
 */
package com.teltevik.world.dataprovider.network

import com.facebook.stetho.okhttp3.StethoInterceptor
import com.teltevik.world.dataprovider.network.fcm.FcmApi
import com.teltevik.world.dataprovider.network.feedback.FeedbackApi
import com.teltevik.world.dataprovider.network.inapp.InAppApi
import com.teltevik.world.dataprovider.network.price_list.PriceListApi
import com.teltevik.world.dataprovider.network.user.UserApi
import com.teltevik.world.dataprovider.network.version.VersionApi
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiFactory {

    /**
     * The system property teltevik.api.url overrides the default, and Retrofit requires the value
     * to end with a slash.
     */
    private val BASE_URL = System.getProperty("teltevik.api.url", "https://api.dialer-backend.example/")

    private val authInterceptor = Interceptor { chain ->
        val newUrl = chain.request().url
            .newBuilder()
            .build()

        val newRequest = chain.request()
            .newBuilder()
            .url(newUrl)
            .build()
        chain.proceed(newRequest)
    }

    private val telteVikClient = OkHttpClient().newBuilder()
        .addNetworkInterceptor(StethoInterceptor())
        .addInterceptor(authInterceptor)
        .build()

    private val gson = GsonBuilder()
        .setLenient()
        .create()

    /**
     * Each call builds a new Retrofit, but all of them share the client and Gson; the coroutine
     * adapter lets service methods return Deferred.
     */
    private fun retrofit(): Retrofit = Retrofit.Builder()
            .client(telteVikClient)
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .build()

    val priceListApi: PriceListApi = retrofit().create(PriceListApi::class.java)
    val userApi: UserApi = retrofit().create(UserApi::class.java)
    val feedbackApi: FeedbackApi = retrofit().create(FeedbackApi::class.java)
    val versionApi: VersionApi = retrofit().create(VersionApi::class.java)
    val inappApi: InAppApi = retrofit().create(InAppApi::class.java)
    val fcmApi: FcmApi = retrofit().create(FcmApi::class.java)
}
