/*
 * Formats and checks phone numbers with libphonenumber, parsing each number against the country
 * ISO code stored in preferences as the default region. getFormattedNumber returns some inputs
 * only trimmed: empty numbers, "-1" and "-2", numbers with letters and, unless the private-prefix
 * format is requested, numbers starting with * or #. It parses the rest without dashes and
 * slashes, and falls back to that cleaned text if parsing fails. parseCountryCode and
 * isPhoneNumberValid parse the same way; the former turns parse failures into -1, while the latter
 * lets NumberParseException reach the caller.
 */
package com.teltevik.world.utils

import android.content.Context
import android.text.TextUtils
import com.teltevik.world.PreferenceUtility
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat

class PhoneNumberUtils {
    companion object {
        /**
         * 0 is the only format value the when below accepts; any other value that reaches it
         * throws UnsupportedOperationException.
         */
        var PHONE_NUMBER_FORMAT_E164 = 0
        private var PHONE_NUMBER_FORMAT_WITHOUT_PRIVATE_PREFIX = 7

        /**
         * Tries to format phone number to required format. If parsing fails, returns it without
         * dashes, slashes and outer spaces.
         */
        fun getFormattedNumber(
            context: Context,
            phoneNumber: String, phoneNumberFormat: Int
        ): String {
            // The special-prefix check and the parser read the number without dashes, slashes and
            // outer spaces; the checks below it read it as given, so "-1" and "-2" stay private.
            val cleanedNumber = removeDashes(phoneNumber).trim { it <= ' ' }
            // Example: "ext 5" contains letters, so it comes back as "ext 5" without any parsing.
            if (isEmptyNumber(phoneNumber) || isPrivateNumber(phoneNumber) || doesContainLetters(
                    phoneNumber)
            ) {
                return phoneNumber.trim { it <= ' ' }
            }
            // The * or # test runs on the cleaned text, so "-*21#" counts as special and is
            // returned as "-*21#", dashes kept.
            if (isSpecialNumber(cleanedNumber) && (phoneNumberFormat != PHONE_NUMBER_FORMAT_WITHOUT_PRIVATE_PREFIX)) {
                return phoneNumber.trim { it <= ' ' }
            }
            val format: PhoneNumberFormat?
            when (phoneNumberFormat) {
                PHONE_NUMBER_FORMAT_E164 -> format = PhoneNumberFormat.E164
                else -> throw UnsupportedOperationException("Phone number format is not supported: $phoneNumberFormat")
            }

            return try {
                val phoneNumberUtil = PhoneNumberUtil.getInstance()
                // getLocale may return null, and with no default region libphonenumber only parses
                // numbers that begin with "+".
                val parsedNumber = phoneNumberUtil.parse(cleanedNumber, getLocale(context))
                phoneNumberUtil.format(parsedNumber, format)
            } catch (e: NumberParseException) {
                // Example: "030/123-45" that fails to parse comes back as "03012345".
                cleanedNumber
            }
        }

        /**
         * Parse failures are not caught here, so callers must handle NumberParseException; a
         * number that parses but is impossible gives false.
         */
        @Throws(NumberParseException::class)
        fun isPhoneNumberValid(context: Context, number: String): Boolean {
            val phoneUtil = PhoneNumberUtil.getInstance()
            val parsedNumber = phoneUtil.parse(number, getLocale(context))
            return phoneUtil.isValidNumber(parsedNumber)
        }

        private fun removeDashes(phoneNumber: String): String {
            return phoneNumber.replace("-", "").replace("/", "")
        }

        /**
         * Parses country calling code.
         *
         * @return integer - international country code. If conversion fails, returns -1.
         */
        fun parseCountryCode(context: Context, phoneNumber: String): Int {
            // Only outer whitespace is trimmed; -1 cannot be mistaken for a real calling code,
            // since those are positive (e.g. "+44 20 7946 0000" gives 44).
            val phoneNumberUtil = PhoneNumberUtil.getInstance()
            return try {
                phoneNumberUtil.parse(phoneNumber.trim { it <= ' ' },
                    getLocale(context)).countryCode
            } catch (e: NumberParseException) {
                -1
            }

        }

        private fun getLocale(context: Context): String? {
            return PreferenceUtility.getCountryIso(context)
        }

        private fun isPrivateNumber(number: String?): Boolean {
            // The set is rebuilt on every call, and an empty or null number also counts as private
            // here.
            val privateNumbers: MutableSet<String> = HashSet()
            privateNumbers.add("-1")
            privateNumbers.add("-2")
            return TextUtils.isEmpty(number) || privateNumbers.contains(number)
        }

        private fun isEmptyNumber(number: String?): Boolean {
            return TextUtils.isEmpty(number)
        }

        private fun doesContainLetters(number: String): Boolean {
            // Only ASCII letters match; "1-800-FLOWERS" matches and so is never parsed.
            return number.matches(".*[a-zA-Z]+.*".toRegex())
        }

        private fun isSpecialNumber(number: String): Boolean {
            return !TextUtils.isEmpty(number) && (number.startsWith("*") || number.startsWith(
                "#"))
        }
    }
}
