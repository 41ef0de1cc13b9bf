// Stand-in for the SIP service's commands (net.gotev:sipservice): no registry here serves it, and a SIP
// stack with the server it talks to is not rebuilt. Accounts and calls are kept in memory and the
// service's answers go out as local broadcasts, posted to the main thread as the service's would
// arrive after the command. The far end (ringing, answer, busy) is the server's part: tests send
// those broadcasts themselves.
package net.gotev.sipservice

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import net.gotev.sipservice.BroadcastEventEmitter.BroadcastAction

object SipServiceCommand {

    private const val CALLING = 1
    private const val DISCONNECTED = 6

    private class Call(val accountID: String, val numberUri: String) {
        var hold = false
        var mute = false
        val dtmf = StringBuilder()
    }

    private val accounts = HashMap<String, SipAccountData>()
    private val calls = HashMap<Int, Call>()
    private var lastCallId = 0

    // Registration with the server is the server's part, so nothing is broadcast.
    @JvmStatic
    fun setAccount(context: Context, sipAccount: SipAccountData) {
        accounts[sipAccount.getIdUri()] = sipAccount
    }

    @JvmStatic
    fun resetAccounts(context: Context) {
        accounts.clear()
    }

    // An account that isn't stored answers with an empty accountID.
    @JvmStatic
    fun getRegistrationStatus(context: Context, accountID: String) {
        val stored = accounts.containsKey(accountID)
        val intent = Intent(BroadcastEventEmitter.getAction(BroadcastAction.REGISTRATION))
            .putExtra("accountID", if (stored) accountID else "")
            .putExtra("registrationCode", if (stored) 200 else 0)
        send(context, intent)
    }

    @JvmStatic
    fun makeCall(context: Context, accountID: String, numberUri: String) {
        val callId = ++lastCallId
        calls[callId] = Call(accountID, numberUri)
        sendCallState(context, callId, CALLING, 0)
    }

    @JvmStatic
    fun hangUpCall(context: Context, accountID: String, callId: Int) {
        if (calls.containsKey(callId)) {
            sendCallState(context, callId, DISCONNECTED, 200)
            calls.remove(callId)
        }
    }

    @JvmStatic
    fun toggleCallHold(context: Context, accountID: String, callId: Int) {
        calls[callId]?.let { it.hold = !it.hold }
    }

    @JvmStatic
    fun toggleCallMute(context: Context, accountID: String, callId: Int) {
        calls[callId]?.let { it.mute = !it.mute }
    }

    @JvmStatic
    fun sendDTMF(context: Context, accountID: String, callId: Int, dtmfTones: String) {
        calls[callId]?.dtmf?.append(dtmfTones)
    }

    // connectTimestamp stays 0 until the far end answers, so CallActivity keeps its own start time.
    private fun sendCallState(context: Context, callId: Int, callState: Int, callStatus: Int) {
        val call = calls.getValue(callId)
        val intent = Intent(BroadcastEventEmitter.getAction(BroadcastAction.CALL_STATE))
            .putExtra("accountID", call.accountID)
            .putExtra("callId", callId)
            .putExtra("callState", callState)
            .putExtra("callStatus", callStatus)
            .putExtra("connectTimestamp", 0L)
            .putExtra("hold", call.hold)
            .putExtra("mute", call.mute)
            .putExtra("videoMute", false)
        send(context, intent)
    }

    private fun send(context: Context, intent: Intent) {
        val manager = LocalBroadcastManager.getInstance(context)
        Handler(Looper.getMainLooper()).post { manager.sendBroadcast(intent) }
    }
}
