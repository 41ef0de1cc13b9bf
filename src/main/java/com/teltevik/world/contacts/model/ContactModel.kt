/*
 * Holds one contact's display and calling fields, each nullable and null by default.
 */
package com.teltevik.world.contacts.model

data class ContactModel(
    val id: Int? = null,
    val name: String? = null,
    val phoneNumber: String? = null,
    val phoneNumberType: Int? = null,
    val photoUri: String? = null
)
