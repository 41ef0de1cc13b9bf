/*
 * Pairs a row type with a contact, whose name also labels headers.
 */
package com.teltevik.world.contacts.model

data class ContactAdapterModel(val contactAdapterType: Int, val contactModel: ContactModel?)
