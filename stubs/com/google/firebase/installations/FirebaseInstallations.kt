// Stand-in for Firebase Installations (com.google.firebase:firebase-installations): the real library
// registers the installation with Google's hosts under a Firebase project, which no run here has.
// The id is made locally once and kept for the life of the process.
package com.google.firebase.installations

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstallations private constructor() {

    val id: Task<String> = Tasks.forResult(UUID.randomUUID().toString().replace("-", ""))

    companion object {
        private val instance = FirebaseInstallations()

        fun getInstance(): FirebaseInstallations = instance
    }
}
