/*
 * Reads every phone row from the system contacts provider, sorted by display name, and turns each
 * into a ContactModel. Rows with a null or empty number are dropped, and a repeated number for the
 * same contact is skipped when it matches in E.164 form. Results build up in the contacts field,
 * so the returned list belongs to the repository and later calls append to it.
 */
package com.teltevik.world.contacts

import android.content.Context
import android.provider.ContactsContract
import com.teltevik.world.contacts.model.ContactModel
import com.teltevik.world.utils.PhoneNumberUtils

class ContactsRepository(private val context: Context) {

    private val contacts = mutableListOf<ContactModel>()

    fun fetchContacts(): MutableList<ContactModel> {
        // A null projection and selection return all columns of all phone rows, with one row per
        // number.
        val phones = context.contentResolver
            .query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
            )
        var previousContact: ContactModel? = null
        // A null cursor or zero rows skips the loop and returns the list as it stands.
        if (phones?.count ?: 0 > 0) {
            while (phones!!.moveToNext()) {
                val contactId = phones.getInt(
                    phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
                )
                val name = phones.getString(
                    phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                )
                val phoneNumber = phones.getString(
                    phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                )
                val phoneNumberType = phones.getInt(
                    phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)
                )
                val photoUri = phones.getString(
                    phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI)
                )
                val currentContact =
                    ContactModel(contactId, name, phoneNumber, phoneNumberType, photoUri)
                // The first row has nothing to compare with, and previousContact is set even if
                // its number is rejected.
                if (previousContact == null) {
                    addContactWithPhoneNumber(currentContact)
                    previousContact = currentContact
                    continue
                }
                // Numbers are compared in E.164 form, so one number written in different local
                // formats counts as a single entry. The contact's rows kept so far are the last
                // ones in the list.
                if (previousContact.id == currentContact.id) {
                    // With list [3:A, 5:B, 5:C] and a new row for id 5, this yields the E.164
                    // forms of B and C. If that contact's first row was dropped, the tail holds
                    // none and the row is kept.
                    val prevPhoneNumbers = contacts.takeLastWhile { it.id == currentContact.id }.map {
                        PhoneNumberUtils.getFormattedNumber(
                            context, it.phoneNumber!!, PhoneNumberUtils.PHONE_NUMBER_FORMAT_E164
                        )
                    }
                    // A null number gives null here, which is never in the list, so
                    // addContactWithPhoneNumber receives and drops it.
                    val phoneNumberE164 = currentContact.phoneNumber?.let {
                        PhoneNumberUtils.getFormattedNumber(
                            context, it, PhoneNumberUtils.PHONE_NUMBER_FORMAT_E164
                        )
                    }
                    // Compared with every number kept for the contact, so A, B, B gives A, B.
                    if (phoneNumberE164 !in prevPhoneNumbers) {
                        addContactWithPhoneNumber(currentContact)
                    }
                    continue
                } else {
                     addContactWithPhoneNumber(currentContact)
                }
                previousContact = currentContact
            }
        }
        phones?.close()
        return contacts
    }

    /**
     * Only non-null, non-empty numbers enter the list.
     */
    private fun addContactWithPhoneNumber(currentContact: ContactModel) {
        currentContact.phoneNumber?.let {
            if (it.isNotEmpty()) {
                contacts.add(currentContact)
            }
        }
    }
}
