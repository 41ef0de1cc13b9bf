/*
 * Maps a numeric country code to an ISO code through the country_codes string array, then looks up
 * the flag resource and name from the World country library.
 */
package com.teltevik.world.utils

import android.content.Context
import com.blongho.country_data.World
import com.teltevik.world.R

class CountryUtils {
    companion object {

        /**
         * Each array entry is "code,iso". The first entry whose first field equals countryCode
         * returns its second field, and no match returns an empty string.
         */
        fun getCountryISO(context: Context, countryCode: Int) : String {
            val countryCodes = context.resources.getStringArray(R.array.country_codes)
            countryCodes.forEach {
                val isoString = it.split(",")
                if(isoString[0] == countryCode.toString()) {
                    return isoString[1]
                }
            }
            return ""
        }

        fun getCountryFlag(context: Context, countryCode: Int) : Int {
            return World.getCountryFrom(getCountryISO(context, countryCode)).flagResource
        }

        fun getCountryName(context: Context, countryCode: Int) : String {
            return World.getCountryFrom(getCountryISO(context, countryCode)).name
        }
    }
}
