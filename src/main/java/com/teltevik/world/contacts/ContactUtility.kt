/*
 * Builds the values the contacts screen shows: round initials badges, phone numbers with spaces
 * removed for matching, and the flat list of letter headers and contact rows that the adapter
 * shows. All helpers sit in a companion object and keep no state between calls.
 * prepareContactsAdapterModel walks the contacts in the order given and adds a header row each
 * time the first letter changes, so its grouping follows the input order.
 */
package com.teltevik.world.contacts

import android.content.Context

import androidx.core.content.ContextCompat

import com.amulyakhare.textdrawable.TextDrawable
import com.teltevik.world.R
import com.teltevik.world.contacts.adapter.ContactAdapter
import com.teltevik.world.contacts.model.ContactAdapterModel
import com.teltevik.world.contacts.model.ContactModel

import java.util.ArrayList
import java.util.Locale

class ContactUtility {

    companion object {

        private const val SPACE_SEPARATOR = " "
        private const val UNKNOWN_CONTACT = "?"

        /**
         * Draws a round badge with the initials in white, made upper case and bold, on the primary
         * colour; a null name shows "?".
         */
        fun getInitialsDrawable(context: Context, userName: String?): TextDrawable {

            return TextDrawable.builder()
                .beginConfig()
                .textColor(ContextCompat.getColor(context, R.color.white))
                .toUpperCase()
                .bold()
                .endConfig()
                .buildRound(
                    getInitials(userName),
                    ContextCompat.getColor(context, R.color.colorPrimary)
                )
        }

        /**
         * Splits on single spaces and keeps the first characters of the first two words, so "Mary
         * Ann Lee" gives "MA". An empty word, as with a leading space, gives "?" in its place, so
         * " Bob" gives "?B".
         */
        private fun getInitials(userName: String?): String {
            return if (userName != null) {
                val words = userName.split(SPACE_SEPARATOR)
                var initials = getFirstChar(words[0])
                if (words.size > 1) {
                    initials += getFirstChar(words[1])
                }
                initials
            } else {
                UNKNOWN_CONTACT
            }
        }

        private fun getFirstChar(word: String): String {
            return if (word.isEmpty()) {
                UNKNOWN_CONTACT
            } else {
                word.substring(0, 1)
            }
        }

        /**
         * Upper-cases the number and drops every space, so "+47 123 45" becomes "+4712345"; a null
         * number stays null.
         */
        fun getCleanedNumber(contact: ContactModel): String? {
            return contact.phoneNumber?.toUpperCase(Locale.getDefault())?.replace(SPACE_SEPARATOR, "")
        }

        /**
         * For names "Ann", "Bob", "Ben" this yields header A, Ann, header B, Bob, Ben. The letter
         * comparison is case-sensitive, so "ann" and "Ann" land under separate headers. An empty
         * input gives an empty list.
         */
        fun prepareContactsAdapterModel(contacts: List<ContactModel>): List<ContactAdapterModel> {
            val contactsList: ArrayList<ContactAdapterModel> = arrayListOf()
            if (contacts.isNotEmpty()) {
                var startingLetter = getFirstLetter(contacts[0].name)
                addHeader(contactsList, startingLetter)

                contacts.forEach { contact ->
                    when {
                        getFirstLetter(contact.name) == startingLetter -> {
                            addContact(contactsList, contact)
                        }
                        else -> {
                            startingLetter = getFirstLetter(contact.name)
                            addHeader(contactsList, startingLetter)
                            addContact(contactsList, contact)
                        }
                    }
                }
            }
            return contactsList
        }

        private fun addContact(contactAdapterList: ArrayList<ContactAdapterModel>, contact: ContactModel) {
            contactAdapterList.add(
                ContactAdapterModel(
                    ContactAdapter.TYPE_CONTACT,
                    contact
                )
            )
        }

        /**
         * A header row is a ContactModel holding the shared header id and the letter as its name.
         */
        private fun addHeader(
            contactAdapterList: ArrayList<ContactAdapterModel>,
            startingLetter: String
        ) {
            contactAdapterList.add(
                ContactAdapterModel(
                    ContactAdapter.TYPE_HEADER,
                    ContactModel(ContactAdapter.CONTACT_HEADER_ID, startingLetter)
                )
            )
        }

        /**
         * A null name gives "", so all contacts with null names group under one header with an
         * empty letter.
         */
        private fun getFirstLetter(name: String?): String {
            return name?.substring(0, 1) ?: ""
        }
    }
}
