/*
 * Shows the device's contacts in a fast-scroll list with a search box. ContactViewModel supplies
 * the data through LiveData that feeds the adapter, and the adapter is built only once
 * READ_CONTACTS is available, either at once or after the permission result. Each search edit goes
 * to the view model. The adapter gets this fragment as its ContactsListener, so
 * checkNumberAndMakeCall validates a number and shows CallInfoDialog, and callUser then opens
 * CallActivity.
 */
package com.teltevik.world.contacts

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.teltevik.world.TelteVikFragment
import com.teltevik.world.R
import com.teltevik.world.call.activity.CallActivity
import com.teltevik.world.call_info.CallInfoDialog
import com.teltevik.world.call_info.CallInfoListener
import com.teltevik.world.call_info.CallInfoModel
import com.teltevik.world.contacts.adapter.ContactAdapter
import com.teltevik.world.contacts.model.ContactAdapterModel
import com.teltevik.world.contacts.model.ContactModel
import com.teltevik.world.utils.AfterTextChangedTextWatcher
import com.teltevik.world.utils.PermissionManager
import com.teltevik.world.utils.PhoneNumberUtils
import com.google.i18n.phonenumbers.NumberParseException
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView

class ContactsFragment : TelteVikFragment(), ContactsListener, CallInfoListener {
    private lateinit var viewModel: ContactViewModel
    private lateinit var searchEditText: EditText
    private lateinit var clearTextImageView: ImageView
    private lateinit var contactsRecyclerView: FastScrollRecyclerView
    /**
     * Created only in initContacts, so it stays unset until contacts access is available, and
     * updateContactsList relies on it.
     */
    private lateinit var contactsAdapter: ContactAdapter

    companion object {

        const val TAG = "ContactsFragment"
        /**
         * onRequestPermissionsResult matches this code to tell this request from others.
         */
        const val REQUEST_CONTACTS_PERMISSION_CODE = 13

        fun newInstance() = ContactsFragment()
    }

    override fun getFragmentLayout() = R.layout.fragment_contacts

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this)[ContactViewModel::class.java]
        // Each emission replaces the adapter's data with a mutable copy of the list, and the
        // observer stops when the view is destroyed.
        viewModel.contactsAdapterLiveData.observe(viewLifecycleOwner, {
            updateContactsList(it.toMutableList())
        })
        // Runtime permissions start at API 23, and below that READ_CONTACTS is granted at install.
        // With no attached activity, nothing is set up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity?.let {
                if (!checkIsPermissionGranted(it)) {
                    // The answer arrives in onRequestPermissionsResult, which calls initContacts
                    // only when access was granted.
                    requestPermissions(
                        arrayOf(Manifest.permission.READ_CONTACTS),
                        REQUEST_CONTACTS_PERMISSION_CODE
                    )
                } else {
                    initContacts()
                }
            }
        } else {
            initContacts()
        }
    }

    override fun callUser(callInfoModel: CallInfoModel) {
        val callActivityIntent = Intent(context, CallActivity::class.java)
        // CallActivity must read the model under this same key.
        callActivityIntent.putExtra("call_info_key", callInfoModel)
        startActivity(callActivityIntent)
    }

    private fun updateContactsList(contacts: MutableList<ContactAdapterModel>) {
        contactsAdapter.changeData(contacts)
    }

    /**
     * Needs contactsRecyclerView from initialiseUIComponents. The adapter is assigned before
     * fetchContacts, so the LiveData observer finds it in place, and without a context nothing
     * happens.
     */
    private fun initContacts() {
        context?.let {
            contactsAdapter = ContactAdapter(it, this)
            contactsRecyclerView.adapter = contactsAdapter
            viewModel.fetchContacts(it)
        }
    }

    private fun checkIsPermissionGranted(activity: FragmentActivity): Boolean {
        return PermissionManager.getPermissionStatus(
            activity, Manifest.permission.READ_CONTACTS
        ) == PermissionManager.Companion.PermissionStatus.PERMISSION_GRANTED
    }

    override fun checkNumberAndMakeCall(callModel: ContactModel) {
        context?.let {
            try {
                // A rejected number is turned into a NumberParseException, so it reaches the same
                // catch block and toast as any parse failure.
                if (!PhoneNumberUtils.isPhoneNumberValid(
                        it, callModel.phoneNumber!!
                    )
                ) {
                    throw NumberParseException(
                        NumberParseException.ErrorType.NOT_A_NUMBER,
                        ""
                    )
                }
                makeCall(callModel)
            } catch (e: NumberParseException) {
                Toast.makeText(
                    it,
                    getString(R.string.not_valid_number),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun makeCall(callModel: ContactModel) {
        val newFragment: CallInfoDialog =
            CallInfoDialog.newInstance(CallInfoModel(callModel))
        // The dialog targets this fragment, which implements CallInfoListener, with request code
        // 0.
        newFragment.setTargetFragment(
            this@ContactsFragment,
            0
        )
        activity?.let {
            newFragment.show(
                it.supportFragmentManager,
                "CallInfoDialog"
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // The result arrays are empty when the request is interrupted. The code, the first
        // permission and its grant must all match, otherwise the list stays unset.
        if (grantResults.isNotEmpty()) {
            if (requestCode == REQUEST_CONTACTS_PERMISSION_CODE && permissions[0] == Manifest.permission.READ_CONTACTS && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initContacts()
            }
        }
    }

    override fun initialiseUIComponents(view: View) {
        searchEditText = view.findViewById(R.id.searchEditText)
        clearTextImageView = view.findViewById(R.id.clearTextImageView)
        contactsRecyclerView = view.findViewById(R.id.contactsRecyclerView)
        contactsRecyclerView.layoutManager = LinearLayoutManager(context)
    }

    override fun setupListeners(view: View) {
        // Runs after every edit, including the clear button's empty text. Typing "an" shows the
        // button and searches "an", and clearing hides it and searches with "".
        searchEditText.addTextChangedListener(object : AfterTextChangedTextWatcher() {
            override fun afterTextChanged(editable: Editable?) {
                showClearButton(searchEditText.text.length)
                viewModel.searchContacts(searchEditText.text.toString())
            }
        })
        clearTextImageView.setOnClickListener {
            searchEditText.setText("")
        }
    }

    private fun showClearButton(searchTextLength: Int) {
        // GONE also removes the button from layout.
        if (searchTextLength > 0) {
            clearTextImageView.visibility = View.VISIBLE
        } else {
            clearTextImageView.visibility = View.GONE
        }
    }
}
