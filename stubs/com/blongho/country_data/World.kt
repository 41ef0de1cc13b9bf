// Stand-in for World country data (com.github.blongho:worldCountryData): no registry here serves it.
// Country names come from java.util.Locale in English; every flag is one plain placeholder drawable.
package com.blongho.country_data

import android.content.Context
import java.util.Locale

object World {

    // Locale needs no loading, so there is nothing to prepare.
    @JvmStatic
    fun init(context: Context) {
    }

    // An empty or unknown code gets "unknown" (Locale hands such a code back as it came).
    @JvmStatic
    fun getCountryFrom(iso: String): Country {
        val name = Locale("", iso).getDisplayCountry(Locale.ENGLISH)
        val known = iso.isNotEmpty() && !name.equals(iso, ignoreCase = true)
        return Country(if (known) name else "unknown", R.drawable.flag_unknown)
    }
}
