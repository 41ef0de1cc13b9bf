/*
 * Turns call-state broadcasts into CallStateModel objects for a CallListener. onReceive ignores
 * any intent whose action is not the emitter's CALL_STATE action. For a match, it reads the call
 * extras, builds one model, logs it and hands it to the listener. The listener can be swapped at
 * any time because the property is mutable.
 */
package com.teltevik.world.call

import android.content.Context
import android.content.Intent
import android.util.Log
import net.gotev.sipservice.BroadcastEventEmitter
import net.gotev.sipservice.BroadcastEventReceiver

class CallBEReceiver(var listener: CallListener) : BroadcastEventReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action: String? = intent.action
        if (BroadcastEventEmitter.getAction(BroadcastEventEmitter.BroadcastAction.CALL_STATE) == action) {
            // Missing int extras default to -1. A status of -1 or 0 is stored as 0 below, while a
            // missing state stays -1.
            val callState = intent.getIntExtra("callState", -1)
            val callStatus = intent.getIntExtra("callStatus", -1)
            val callModel = CallStateModel(
                accountID = intent.getStringExtra("accountID"),
                callID = intent.getIntExtra("callId", -1),
                callStateCode = callState,
                callStatusCode = if (callStatus > 0) callStatus else 0,
                connectTimestamp = intent.getLongExtra("connectTimestamp", -1),
                isLocalHold = intent.getBooleanExtra("hold", false),
                isLocalMute = intent.getBooleanExtra("mute", false),
                isLocalVideoMute = intent.getBooleanExtra("videoMute", false)
            )
            Log.d(TAG, "onCallState - accountID: " + callModel.accountID + ", callID: " + callModel.callID + ", callStateCode: " + callModel.callStateCode + ", callStatusCode: " + callModel.callStatusCode + ", connectTimestamp: " + callModel.connectTimestamp + ", isLocalHold: " + callModel.isLocalHold + ", isLocalMute: " + callModel.isLocalMute + ", isLocalVideoMute: " + callModel.isLocalVideoMute)
            // The listener receives each model synchronously, before onReceive returns.
            listener.onCallState(callModel)
        }
    }

    companion object {
        private const val TAG: String = "CallBEReceiver"
    }
}
