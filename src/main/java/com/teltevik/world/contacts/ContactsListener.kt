/*
 * Callback that lets the contact list request a call to a contact.
 */
package com.teltevik.world.contacts

import com.teltevik.world.contacts.model.ContactModel

interface ContactsListener {
    fun checkNumberAndMakeCall(callModel: ContactModel)
}
