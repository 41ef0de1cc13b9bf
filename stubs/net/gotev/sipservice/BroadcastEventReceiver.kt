// Stand-in for the SIP service's broadcast receiver (net.gotev:sipservice): no registry here serves it,
// and a SIP stack is not rebuilt. Subclasses hear the service's local broadcasts while registered.
package net.gotev.sipservice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

abstract class BroadcastEventReceiver : BroadcastReceiver() {

    fun register(context: Context) {
        val filter = IntentFilter()
        BroadcastEventEmitter.BroadcastAction.values().forEach {
            filter.addAction(BroadcastEventEmitter.getAction(it))
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter)
    }

    fun unregister(context: Context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
    }
}
