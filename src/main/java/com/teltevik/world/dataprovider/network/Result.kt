/*
 * Sealed outcome of a call: Success holds non-null data, Error holds an Exception.
 */
package com.teltevik.world.dataprovider.network

sealed class Result<out T> {
    data class Success<out T : Any>(val data: T) : Result<T>()
    data class Error(val exception: Exception) : Result<Nothing>()
}
