// Stand-in for FirebaseMessagingService (com.google.firebase:firebase-messaging): real pushes come
// from Google's hosts, which no run here may reach. A push is delivered by starting the service
// with an intent: its string extras become the message data, except "from", which is the sender.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        if (extras != null) {
            val data = HashMap<String, String>()
            for (key in extras.keySet()) {
                val value = extras.getString(key)
                if (key != FROM && value != null) data[key] = value
            }
            onMessageReceived(RemoteMessage(data, extras.getString(FROM)))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val FROM = "from"
    }
}
