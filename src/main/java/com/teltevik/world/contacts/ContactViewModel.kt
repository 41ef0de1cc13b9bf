/*
 * Holds the contact list for the screen and posts adapter rows through LiveData. fetchContacts
 * loads contacts off the main thread, caches them and posts the full grouped list. searchContacts
 * filters that cache, and does nothing until a fetch has finished. Clearing the model cancels its
 * scope.
 */
package com.teltevik.world.contacts

import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.teltevik.world.contacts.model.ContactAdapterModel
import com.teltevik.world.contacts.model.ContactModel

import java.util.ArrayList
import java.util.Locale

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ContactViewModel : ViewModel() {

    private var allContacts: List<ContactModel>? = null
    /**
     * Main dispatcher, so each LiveData value assignment runs on the main thread.
     */
    private val scope = CoroutineScope(getCoroutineMainContext())
    val contactsAdapterLiveData = MutableLiveData<List<ContactAdapterModel>>()
    lateinit var repository: ContactsRepository

    private fun getCoroutineMainContext(): CoroutineContext = Dispatchers.Main

    fun fetchContacts(context: Context) {
        scope.launch {
            // A new repository is made on every fetch from the application context, so it does not
            // hold the caller's context.
            repository = ContactsRepository(context.applicationContext)
            allContacts = withContext(Dispatchers.Default) { repository.fetchContacts() }
            showAllContacts()
        }
    }

    private fun showAllContacts() {
        allContacts?.let {
            contactsAdapterLiveData.value = ContactUtility.prepareContactsAdapterModel(it)
        }
    }

    /**
     * The query is trimmed and upper-cased, then matched against the upper-cased name or the
     * cleaned number. A whitespace-only query passes the emptiness check but trims to "", which
     * every non-null name contains, so it matches every contact that has a name or a number.
     */
    fun searchContacts(query: String) {
        if (query.isNotEmpty()) {
            allContacts?.let {
                val filteredList = it.filter { contact ->
                    contact.name?.toUpperCase(Locale.getDefault())?.contains(query.trim().toUpperCase(Locale.getDefault())) == true
                            || ContactUtility.getCleanedNumber(contact)?.contains(query.trim().toUpperCase(Locale.getDefault())) == true
                }
                contactsAdapterLiveData.value = ContactUtility.prepareContactsAdapterModel(filteredList)
            }
        } else {
            showAllContacts()
        }
    }

    /**
     * Cancelling stops a fetch that is still running, so it cannot post a value after the model is
     * cleared.
     */
    override fun onCleared() {
        scope.cancel()
    }
}
