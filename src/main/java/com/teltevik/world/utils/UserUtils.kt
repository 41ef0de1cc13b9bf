/*
 * Builds HTTP Basic authorization headers from the stored user or from given credentials, and
 * copies selected values from a login response into preferences.
 */
package com.teltevik.world.utils

import android.content.Context
import android.util.Base64
import com.teltevik.world.PreferenceUtility
import com.teltevik.world.dataprovider.network.user.LoginResponse

class UserUtils {
    companion object {
        fun getUserAuthHeader(context: Context): String {
            // With no stored user the result is an empty string rather than a header, so callers
            // never get null.
            return PreferenceUtility.getUser(context)?.let {
                getUserAuthHeader(it.userName, it.pass)
            } ?: ""
        }

        fun getUserAuthHeader(userName: String, password: String): String {
            val credentials = "$userName:$password"
            // NO_WRAP keeps the encoded value on one line, as a header needs; the bytes use the
            // platform default charset.
            val base64EncodedCredentials = Base64.encodeToString(credentials.toByteArray(), Base64.NO_WRAP)
            return "Basic $base64EncodedCredentials"
        }

        fun saveUserData(context: Context, loginResponse: LoginResponse) {
            // Each value is stored only when present, so a field missing from the response leaves
            // its earlier preference untouched.
            loginResponse.credits?.let { PreferenceUtility.setCreditStatus(context, it.toInt()) }
            loginResponse.luckyWheelValues?.let { PreferenceUtility.setLuckyWheelValues(context, it) }
            loginResponse.minDuration?.let { PreferenceUtility.setMinDuration(context, it.toInt()) }
            loginResponse.ringingDisconnect?.let { PreferenceUtility.setRingingDisconnect(context, it.toInt()) }
        }
    }
}
