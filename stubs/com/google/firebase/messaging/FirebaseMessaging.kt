// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): the real library
// gets its token from and receives pushes through Google's hosts under a Firebase project, which no
// run here has. The token is made locally once per process; RemoteMessage is what
// FirebaseMessagingService hands to onMessageReceived.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    val token: Task<String> = Tasks.forResult(UUID.randomUUID().toString().replace("-", ""))

    companion object {
        private val instance = FirebaseMessaging()

        fun getInstance(): FirebaseMessaging = instance
    }
}

class RemoteMessage(val data: Map<String, String>, val from: String?)
