// Stand-in for World country data's country (com.github.blongho:worldCountryData): no registry here
// serves it. Its English name and flag drawable.
package com.blongho.country_data

class Country(val name: String, val flagResource: Int)
