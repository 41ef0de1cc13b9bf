/*
 * Fetches the price list by awaiting the deferred API call inside the base repository's
 * safeApiCall, with an error label.
 */
package com.teltevik.world.dataprovider.network.price_list

import com.teltevik.world.dataprovider.network.BaseRepository

class PriceListRepository (private val api: PriceListApi) : BaseRepository() {

    suspend fun getPriceList(version: Int): PriceListResponse?  {
        return safeApiCall(
            {api.getPriceListAsync(version).await()},
            "Error fetching price list"
        )
    }
}
