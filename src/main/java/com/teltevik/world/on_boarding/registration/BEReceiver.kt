/*
 * Forwards SIP registration broadcasts to a listener as an account ID and a status code.
 * Broadcasts with any other action are ignored.
 */
package com.teltevik.world.on_boarding.registration

import android.content.Context
import android.content.Intent
import net.gotev.sipservice.BroadcastEventEmitter
import net.gotev.sipservice.BroadcastEventReceiver

class BEReceiver(private val listener: SipRegistrationListener) : BroadcastEventReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (BroadcastEventEmitter.getAction(BroadcastEventEmitter.BroadcastAction.REGISTRATION) == intent.action) {
            // The code falls back to -1 when the extra is absent, and the !! on the next line
            // throws if accountID is missing.
            val code = intent.getIntExtra("registrationCode", -1)
            val accountID = intent.getStringExtra("accountID")!!

            listener.onRegistration(accountID, code)
        }
    }
}
