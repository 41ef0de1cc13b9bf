/*
 * Checks the app version with the server: the Deferred from VersionApi is awaited inside
 * safeApiCall, which gets an error message and returns the nullable BaseResponse.
 */
package com.teltevik.world.dataprovider.network.version

import com.teltevik.world.dataprovider.network.BaseRepository
import com.teltevik.world.dataprovider.network.BaseResponse

class AppVersionRepository(private val api: VersionApi) : BaseRepository() {

    suspend fun checkApplicationVersion(authHeader: String, version: String): BaseResponse? {
        return safeApiCall(
            { api.checkVersionAsync(authHeader, version).await() },
            "Error while checking app version"
        )
    }

}
