/*
 * Helpers for call screens that turn CallLogModel entries into labels and status icons, build SIP
 * URIs, and save finished SIP calls into the app's own call-log database. getCallDuration feeds
 * saveSipCallToCallLog, which converts its milliseconds to seconds before storing. The functions
 * keep no state; they share only the SIP domain and port constants.
 */
package com.teltevik.world.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.provider.CallLog
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.text.TextUtils
import androidx.core.content.ContextCompat
import com.teltevik.world.R
import com.teltevik.world.call.SipCallModel
import com.teltevik.world.call_info.CallInfoModel
import com.teltevik.world.dataprovider.DataProvider
import com.teltevik.world.dataprovider.database.entity.CallLogModel
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CallUtils {
    companion object {
        private const val SIP_DOMAIN = "sip.telephony.example";
        private const val SIP_PORT = 6067L;
        /**
         * An entry with a null or blank name is labelled unsaved whatever its numberType;
         * otherwise the contact phone type picks the label, any unlisted type falls back to other,
         * and the result is uppercased with the device locale.
         */
        fun getPhoneNumberType(context : Context, call : CallLogModel) : String {
            if ((call.name == null) || (call.name?.isBlank() == true)) {
                return context.getString(R.string.unsaved).toUpperCase(Locale.getDefault())
            }
            when(call.numberType) {
                Phone.TYPE_HOME -> {
                    return context.getString(R.string.home).toUpperCase(Locale.getDefault())
                }
                Phone.TYPE_MOBILE -> {
                    return context.getString(R.string.mobile).toUpperCase(Locale.getDefault())
                }
                Phone.TYPE_WORK -> {
                    return context.getString(R.string.work).toUpperCase(Locale.getDefault())
                }
                Phone.TYPE_WORK_MOBILE -> {
                    return context.getString(R.string.work_mobile).toUpperCase(Locale.getDefault())
                }
                Phone.TYPE_CAR -> {
                    return context.getString(R.string.car).toUpperCase(Locale.getDefault())
                }
                else -> {
                    return context.getString(R.string.other).toUpperCase(Locale.getDefault())
                }
            }
        }


        /**
         * Falls back to the formatted number, then the raw one (never null, so the !! can't throw).
         */
        fun getNameLabel(call : CallLogModel) : String {
            if ( (call.name == null ) || (call.name?.isBlank() == true) ) {
                return call.formattedPhoneNumber ?: call.phoneNumber!!
            }
            return call.name!!
        }

        /**
         * Only missed calls get the red icon; incoming, outgoing and every other type get the
         * green one.
         */
        fun getCallLogIcon(context : Context, callType: Int) : Drawable? {
            return when(callType) {
                CallLog.Calls.MISSED_TYPE -> ContextCompat.getDrawable(context, R.drawable.ic_call_status_red)
                else -> ContextCompat.getDrawable(context, R.drawable.ic_call_status_green)

            }
        }

        fun getSipUri(number: String) : String {
            return "sip:$number@$SIP_DOMAIN:$SIP_PORT"
        }

        /**
         * Records the call as outgoing, starting at connectTimestamp or at the current time when
         * that is not positive; user.phoneNumber must be non-null or the !! throws before anything
         * is stored.
         */
        @Suppress("Deprecation")
        fun saveSipCallToCallLog(call: SipCallModel, user: CallInfoModel) {
            val callLogUser = CallLogModel()
            val callDuration = getCallDuration(call)
            val phoneLabel = user.name
            val callStartTime = if (call.connectTimestamp > 0) call.connectTimestamp else Calendar.getInstance().timeInMillis
            callLogUser.phoneNumber = user.phoneNumber!!
            callLogUser.date = callStartTime
            // getCallDuration returns milliseconds while the row stores seconds, so 10,500 ms
            // becomes 10 after integer division.
            callLogUser.duration = callDuration / 1000
            callLogUser.type = CallLog.Calls.OUTGOING_TYPE
            callLogUser.numberType = user.phoneNumberType

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                callLogUser.photoUri = user.photoUri
            }
            // The name is set only for a non-empty label, so an empty label leaves CallLogModel's
            // own default name in place.
            if (!TextUtils.isEmpty(phoneLabel)) {
                callLogUser.name = phoneLabel
            }

            // The insert runs on a fire-and-forget coroutine, so this method returns before the
            // row is written; if the DataProvider instance or its database is null, the insert is
            // skipped without any error.
            CoroutineScope(Dispatchers.Default).launch {
                withContext(Dispatchers.Default) {
                    DataProvider.getInstance()?.database?.callLogDao()?.insertCallLog(callLogUser)
                }
            }

        }

        /**
         * Measured from answerTimestamp to now in milliseconds; an unanswered call (timestamp 0 or
         * less) counts as 0, and a call answered 7,000 ms ago returns 7000.
         */
        fun getCallDuration(call: SipCallModel): Long {
            return if (call.answerTimestamp <= 0) 0 else Calendar.getInstance().timeInMillis - call.answerTimestamp
        }
    }
}
