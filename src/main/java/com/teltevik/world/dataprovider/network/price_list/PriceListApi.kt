/*
 * Declares a Retrofit endpoint that posts the client's price-list version as a form field and
 * returns a deferred response.
 */
package com.teltevik.world.dataprovider.network.price_list

import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface PriceListApi {

    @FormUrlEncoded
    @POST ("pricelist.php")
    fun getPriceListAsync(@Field("version") version: Int) : Deferred<Response<PriceListResponse>>
}
