/*
 * Dialer screen built on the number pad that shows the user's credit, filters device contacts as
 * digits are typed and starts calls. Contacts load through DialerViewModel once READ_CONTACTS is
 * available, and the view model's LiveData feeds the DialerAdapter. A number from the call button
 * goes through checkNumberAndMakeCall, which validates it and opens CallInfoDialog with this
 * fragment as target. The CallInfoListener callback callUser then launches CallActivity with the
 * chosen call info.
 */
package com.teltevik.world.dialer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.teltevik.world.PreferenceUtility
import com.teltevik.world.R
import com.teltevik.world.call.activity.CallActivity
import com.teltevik.world.call_info.CallInfoDialog
import com.teltevik.world.call_info.CallInfoListener
import com.teltevik.world.call_info.CallInfoModel
import com.teltevik.world.contacts.ContactsFragment
import com.teltevik.world.contacts.ContactsListener
import com.teltevik.world.contacts.model.ContactModel
import com.teltevik.world.dialer.adapter.DialerAdapter
import com.teltevik.world.utils.PermissionManager
import com.teltevik.world.utils.PhoneNumberUtils
import com.google.i18n.phonenumbers.NumberParseException

class DialerFragment : NumPadFragment(), ContactsListener, CallInfoListener {

    companion object {
        const val TAG = "DialerFragment"

        fun newInstance(): DialerFragment {
            return DialerFragment()
        }
    }

    private lateinit var viewModel: DialerViewModel

    private lateinit var callButton: LinearLayout
    private lateinit var creditTextView: TextView

    private lateinit var searchRecyclerView: RecyclerView

    private lateinit var contactsAdapter: DialerAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // The view model is scoped to this fragment, so loaded contacts survive configuration
        // changes. Observing with viewLifecycleOwner drops the observer when the view is
        // destroyed.
        viewModel = ViewModelProvider(this).get(DialerViewModel::class.java)
        viewModel.contactsAdapterLiveData.observe(viewLifecycleOwner, Observer { updateContactsList(it) })

        // Runtime permission requests exist only from API 23. Older versions grant READ_CONTACTS
        // at install, so contacts load directly there. If permission is missing, the request uses
        // the contacts screen's code and contacts load once it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity?.let {
                if (!checkIsPermissionGranted(it)) {
                    requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), ContactsFragment.REQUEST_CONTACTS_PERMISSION_CODE)
                } else {
                    initContacts()
                }
            }

        } else {
            initContacts()
        }

    }

    override fun onResume() {
        super.onResume()

        // This runs on every resume, so the credit shown is re-read from preferences after
        // returning from another screen.
        showData()
    }

    /**
     * This needs searchRecyclerView already set by initialiseUIComponents, because the lateinit
     * access throws otherwise. Without a context nothing is created or loaded.
     */
    private fun initContacts() {
        context?.let {
            contactsAdapter = DialerAdapter(it, this)
            searchRecyclerView.adapter = contactsAdapter

            viewModel.fetchContacts(it)
        }
    }

    private fun updateContactsList(contacts: List<ContactModel>) {
        // The LiveData can emit before initContacts has run, for example when searching after
        // permission was denied, because searchContacts publishes an empty list. This check keeps
        // the code from touching an unset adapter.
        if (::contactsAdapter.isInitialized) {
            contactsAdapter.changeData(contacts)
        }
    }

    override fun checkNumberAndMakeCall(callModel: ContactModel) {
        context?.let {
            try {
                if (PhoneNumberUtils.isPhoneNumberValid(it, callModel.phoneNumber!!)) {
                    val callInfoDialog = CallInfoDialog.newInstance(CallInfoModel(callModel))
                    // Registers this fragment, a CallInfoListener, as the dialog's target.
                    callInfoDialog.setTargetFragment(this, 0)

                    activity?.let { activity ->
                        callInfoDialog.show(activity.supportFragmentManager, "CallInfoDialog")
                    }

                } else {
                    // An invalid number throws the same exception type the validator uses, so a
                    // parse failure and a rejected number both end in the one toast below.
                    throw NumberParseException(NumberParseException.ErrorType.NOT_A_NUMBER, "")
                }

            } catch (e: NumberParseException) {
                Toast.makeText(it, getString(R.string.not_valid_number), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun initialiseUIComponents(view: View) {
        super.initialiseUIComponents(view)
        callButton = view.findViewById(R.id.callButton)
        creditTextView = view.findViewById(R.id.creditTextView)

        searchRecyclerView = view.findViewById(R.id.searchRecyclerView)
        searchRecyclerView.layoutManager = LinearLayoutManager(context)
    }

    override fun searchContacts() {
        // Filters on the text typed so far, and the results arrive through
        // contactsAdapterLiveData.
        viewModel.searchContacts(numberTextView.text.toString())
    }

    override fun getFragmentLayout(): Int {
        return R.layout.fragment_dialer
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only one permission is requested, so the first result decides. On denial nothing loads
        // and the list never gets an adapter.
        if (requestCode == ContactsFragment.REQUEST_CONTACTS_PERMISSION_CODE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initContacts()
        }
    }

    private fun checkIsPermissionGranted(activity: FragmentActivity): Boolean {
        return PermissionManager.getPermissionStatus(activity, Manifest.permission.READ_CONTACTS) == PermissionManager.Companion.PermissionStatus.PERMISSION_GRANTED
    }

    private fun showData() {
        // Without a context the text is set to null, which a TextView shows as empty.
        creditTextView.text = context?.let {
            PreferenceUtility.getCreditStatus(it).toString()
        }
    }

    override fun setupListeners(view: View) {
        super.setupListeners(view)
        callButton.setOnClickListener {
            val number = numberTextView.text.toString()

            // Numbers of two characters or fewer are ignored without feedback: "12" does nothing,
            // while "123" goes on to validation.
            if (number.length > 2) {
                checkNumberAndMakeCall(ContactModel(phoneNumber = number))
            }
        }
    }

    override fun callUser(callInfoModel: CallInfoModel) {
        val intent = Intent(context, CallActivity::class.java)

        // The model travels as an extra under call_info_key, which only compiles because
        // CallInfoModel is Parcelable or Serializable.
        intent.putExtra("call_info_key", callInfoModel)

        startActivity(intent)
    }

}
