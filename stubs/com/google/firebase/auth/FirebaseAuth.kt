// Stand-in for Firebase Auth (com.google.firebase:firebase-auth): the real library needs a Firebase
// project and Google's hosts, and no registry here serves it. Only what the app calls: anonymous
// sign-in with a new random uid kept in memory until signOut, and an ID token that carries the uid
// readably ("stub-id-token." + uid) for the backend stand-in.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {

    var currentUser: FirebaseUser? = null
        private set

    fun signInAnonymously(): Task<AuthResult> {
        val user = FirebaseUser(UUID.randomUUID().toString().replace("-", ""), null)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        fun getInstance(): FirebaseAuth = instance
    }
}

open class FirebaseUser(val uid: String, val phoneNumber: String?) {

    // Always answers at once, forceRefresh or not: there is no server to refresh from
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        Tasks.forResult(GetTokenResult(TOKEN_PREFIX + uid))

    companion object {
        private const val TOKEN_PREFIX = "stub-id-token."
    }
}

class AuthResult(val user: FirebaseUser?)

class GetTokenResult(val token: String?)
