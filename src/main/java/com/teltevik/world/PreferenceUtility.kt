/*
 * Stores the app's user settings in the default SharedPreferences through static companion
 * helpers. Each public getter or setter maps one fixed key onto a private typed helper, and every
 * helper fetches the same preferences instance. Integer lists are flattened into comma-separated
 * strings, and the user model is kept as Gson JSON. saveUser also derives and stores the country
 * ISO before it writes the user, so getCountryIso reflects the most recently saved user.
 */
package com.teltevik.world

import android.content.Context
import android.content.SharedPreferences
import android.telephony.TelephonyManager

import androidx.preference.PreferenceManager

import com.teltevik.world.user.UserModel
import com.teltevik.world.utils.CountryUtils
import com.teltevik.world.utils.PhoneNumberUtils
import com.google.gson.Gson

import java.util.ArrayList
import java.util.Locale
import java.util.StringTokenizer

/**
 * All members live in the companion, so callers use the class name and pass a Context on every
 * call instead of creating an instance.
 */
class PreferenceUtility {
    companion object {
        private const val USER_KEY = "user_key"
        private const val COMPLETED_ON_BOARDING_KEY = "complete_on_boarding_key"
        private const val PRICE_LIST_VERSION_KEY = "price_list_version_key"
        private const val ANONYMOUS_CALLS_KEY = "anonymous_calls_key"
        private const val CREDIT_STATUS_KEY = "credit_status_key"
        private const val LUCKY_WHEEL_VALUES_KEY = "lucky_wheel_key"
        private const val MIN_DURATION_KEY = "min_duration_key"
        private const val RINGING_DISCONNECT_KEY = "ringing_disconnect_key"

        private const val COUNTRY_ISO_KEY = "country_iso_key"
        /**
         * Used both to join the lucky wheel values when writing and to split them when reading, so
         * the two sides must stay in agreement.
         */
        private const val LIST_SEPARATOR = ","

        const val AD_PROVIDER_ADMOB = "ADMOB"
        const val AD_PROVIDER_APPODEAL = "APPODEAL"

        fun getCountryIso(context: Context): String? = getString(context, COUNTRY_ISO_KEY, "")
        private fun setCountryIso(context: Context, iso: String?) = setString(context, COUNTRY_ISO_KEY, iso)

        /**
         * Unset integer keys read as 0 through getInt, so a credit status, minimum duration or
         * price list version that was never stored is 0.
         */
        fun getCreditStatus(context: Context): Int = getInt(context, CREDIT_STATUS_KEY)
        fun setCreditStatus(context: Context, currentCreditStatus: Int) = setInt(context, CREDIT_STATUS_KEY, currentCreditStatus)

        /**
         * Never returns null even though the return type allows it. When nothing is stored, the
         * empty default yields an empty list.
         */
        fun getLuckyWheelValues(context: Context): ArrayList<Int>? {
            val luckyWheelValues = getString(context, LUCKY_WHEEL_VALUES_KEY,"")
            // StringTokenizer skips empty tokens, so the trailing separator left by
            // setLuckyWheelValues adds no entry. For example, "5,10,20," reads back as [5, 10,
            // 20].
            val tokenizer = StringTokenizer(luckyWheelValues,LIST_SEPARATOR)

            val luckyWheelValuesList = ArrayList<Int>()

            while (tokenizer.hasMoreTokens()) {
                // A token that is not an integer throws NumberFormatException, which propagates to
                // the caller.
                luckyWheelValuesList.add(tokenizer.nextToken().toInt())
            }
            return luckyWheelValuesList
        }

        fun setLuckyWheelValues(context: Context, luckyWheelValues: List<Int>) {
            val prefs = getSharedPreferences(context)
            val editor = prefs.edit()

            val builder = StringBuilder()
            // Appends a separator after every element, so [5, 10, 20] is stored as "5,10,20," and
            // an empty list is stored as an empty string.
            for (i in luckyWheelValues.indices) {
                builder.append(luckyWheelValues[i]).append(LIST_SEPARATOR)
            }

            editor.putString(LUCKY_WHEEL_VALUES_KEY, builder.toString())
            editor.apply()
        }

        fun getMinDuration(context: Context): Int = getInt(context, MIN_DURATION_KEY)
        fun setMinDuration(context: Context, minDuration: Int) = setInt(context, MIN_DURATION_KEY, minDuration)

        fun getRingingDisconnect(context: Context): Int = getInt(context, RINGING_DISCONNECT_KEY)
        fun setRingingDisconnect(context: Context, ringingDisconnect: Int) = setInt(context, RINGING_DISCONNECT_KEY, ringingDisconnect)

        // Stores the country ISO taken from the user's number, or from the SIM when there is no number
        fun saveUser(context: Context, userModel: UserModel) {
            userModel.apply {
                // With no phone number, the SIM's country ISO is uppercased, so "no" is stored as
                // "NO". Otherwise the country is derived from the number.
                if (phoneNumber.isNullOrEmpty()) {
                    setCountryIso(context, (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simCountryIso.uppercase(Locale.getDefault()))
                } else {
                    // The number is first normalised to E.164 so that the country calling code can
                    // be parsed from it, and that code is then mapped to an ISO.
                    val formattedPhoneNumber = PhoneNumberUtils.getFormattedNumber(context, phoneNumber, PhoneNumberUtils.PHONE_NUMBER_FORMAT_E164)
                    val countryCode = PhoneNumberUtils.parseCountryCode(context, formattedPhoneNumber)
                    setCountryIso(context, CountryUtils.getCountryISO(context, countryCode))
                }
                // The whole model is serialised, so every field Gson can see is persisted under
                // USER_KEY and overwrites any earlier user.
                val userData = Gson().toJson(userModel)
                setString(context, USER_KEY, userData)
            }
        }

        fun getUser(context: Context): UserModel? {
            val userData = getString(context, USER_KEY, null)
            // Gson returns null for a null string, so this yields null when no user has been saved
            // yet.
            return Gson().fromJson(userData, UserModel::class.java)
        }

        fun getPriceListVersion(context: Context): Int {
            return getInt(context, PRICE_LIST_VERSION_KEY)
        }

        fun setPriceListVersion(context: Context, version: Int) {
            setInt(context, PRICE_LIST_VERSION_KEY, version)
        }

        fun setAnonymousCallsMode(context: Context, anonymousCallsMode: Boolean) {
            setBoolean(context, ANONYMOUS_CALLS_KEY, anonymousCallsMode)
        }

        fun isAnonymousCallsModeOn(context: Context): Boolean {
            return getBoolean(context, ANONYMOUS_CALLS_KEY, false)
        }

        fun setUserFinishedOnBoarding(context: Context, isUserFinishedOnBoarding: Boolean) {
            setBoolean(context, COMPLETED_ON_BOARDING_KEY, isUserFinishedOnBoarding)
        }

        fun isUserFinishedOnBoarding(context: Context): Boolean {
            return getBoolean(context, COMPLETED_ON_BOARDING_KEY, false)
        }

        // Private functions

        private fun getSharedPreferences(context: Context): SharedPreferences {
            // Every helper fetches the same default preferences file, which is shared with any
            // other code that uses the default preferences.
            return PreferenceManager.getDefaultSharedPreferences(context)
        }

        private fun getString(context: Context, key: String, default: String?): String? {
            val prefs = getSharedPreferences(context);
            return prefs.getString(key, default)
        }

        private fun setString(context: Context, key: String, value: String?) {
            val prefs = getSharedPreferences(context)
            val editor = prefs.edit()
            editor.putString(key, value)
            // apply() updates the in-memory values at once and writes to disk asynchronously, so a
            // getter called straight after sees the new value.
            editor.apply()
        }

        private fun getBoolean(context: Context, key: String, default: Boolean): Boolean {
            val prefs = getSharedPreferences(context);
            return prefs.getBoolean(key, default)
        }

        private fun setBoolean(context: Context, key: String, value: Boolean) {
            val prefs = getSharedPreferences(context)
            val editor = prefs.edit()
            editor.putBoolean(key, value)
            editor.apply()
        }

        private fun getInt(context: Context, key: String): Int {
            val prefs = getSharedPreferences(context);
            return prefs.getInt(key, 0)
        }

        private fun setInt(context: Context, key: String, value: Int) {
            val prefs = getSharedPreferences(context)
            val editor = prefs.edit()
            editor.putInt(key, value)
            editor.apply()
        }
    }
}
