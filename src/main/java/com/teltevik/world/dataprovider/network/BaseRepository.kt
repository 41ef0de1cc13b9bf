package com.teltevik.world.dataprovider.network

import android.util.Log

import java.io.IOException

import retrofit2.Response

open class BaseRepository {

    /**
     * It can be used for all network requests, whenever it needed to get a result and don't do anything, just saving
     * in a variable.
     * @param call is a suspended function, where will be a request to server
     * @param errorMessage message for log if will be unsuccessful result or Exception
     * @return result of call or null if something went wrong
     */
    suspend fun <T : Any> safeApiCall(call: suspend () -> Response<T>, errorMessage: String): T? {
        // Any thrown error ends as null, including a network failure or a null body on success.
        // Only non-2xx responses are logged.
        return try {
            val result = safeApiResult(call, errorMessage)

            when (result) {
                is Result.Success -> result.data
                is Result.Error -> {
                    Log.d("DataRepository", "$errorMessage & Exception - ${result.exception}")
                    null
                }
            }
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Non-2xx codes become Result.Error wrapping an IOException that carries errorMessage.
     */
    private suspend fun <T : Any> safeApiResult(call: suspend () -> Response<T>, errorMessage: String): Result<T> {
        val response = call()
        return if (response.isSuccessful) {
            // A successful response with no body throws here, and safeApiCall turns that into
            // null.
            Result.Success(response.body()!!)
        } else {
            Result.Error(IOException("Error Occurred during getting safe Api result, ERROR - $errorMessage"))
        }
    }
}
