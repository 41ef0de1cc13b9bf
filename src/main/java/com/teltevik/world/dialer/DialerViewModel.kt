/*
 * Loads the full contact list once in the background and publishes in-memory search results
 * through contactsAdapterLiveData. Loading runs in a Main-dispatcher scope that onCleared cancels.
 */
package com.teltevik.world.dialer

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.teltevik.world.contacts.ContactUtility
import com.teltevik.world.contacts.ContactsRepository
import com.teltevik.world.contacts.model.ContactModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import kotlin.coroutines.CoroutineContext

class DialerViewModel : ViewModel() {

    lateinit var repository: ContactsRepository

    private val scope = CoroutineScope(getCoroutineMainContext()) // Our main scope for the UI/activity
    private var allContacts: MutableList<ContactModel>? = null

    val contactsAdapterLiveData: MutableLiveData<MutableList<ContactModel>> = MutableLiveData()

    fun fetchContacts(context: Context) {
        scope.launch {
            // Uses the application context because this object outlives the fragment that passes
            // the context in.
            repository = ContactsRepository(context.applicationContext)

            // Reading contacts runs on Dispatchers.Default. Until it finishes allContacts stays
            // null, and searches return an empty list.
            allContacts = withContext(Dispatchers.Default) {
                repository.fetchContacts()
            }
        }
    }

    fun searchContacts(query: String) {
        // An empty query, or no loaded contacts, publishes an empty list instead of leaving the
        // old results.
        if (!(query.isNotEmpty() && allContacts != null && allContacts?.isNotEmpty() == true)) {
            contactsAdapterLiveData.value = mutableListOf()
            return
        }

        var filteredList: MutableList<ContactModel> = mutableListOf()
        allContacts?.let {
            // Names match as case-insensitive substrings and cleaned numbers as plain substrings.
            // For example, the query " ann " becomes "ANN" and matches the name "Joanna".
            it.forEach { contact ->
                if (contact.name?.toUpperCase(Locale.getDefault())?.contains(query.trim().toUpperCase(Locale.getDefault())) == true ||
                    ContactUtility.getCleanedNumber(contact)?.contains(query.trim().toUpperCase(Locale.getDefault())) == true
                ) {
                    filteredList.add(contact)
                }
            }

            contactsAdapterLiveData.value = filteredList
        }
    }

    private fun getCoroutineMainContext(): CoroutineContext {
        return Dispatchers.Main
    }

    override fun onCleared() {
        scope.cancel()
    }
}
