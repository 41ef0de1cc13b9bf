// Stand-in for FirebaseUI Auth's result contract (com.firebaseui:firebase-ui-auth, not served here; it
// needs firebase-auth and a Firebase project). Launches the builder's Intent as it is and hands back
// the result code the sign-in screen set.
package com.firebase.ui.auth

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult

class FirebaseAuthUIActivityResultContract :
    ActivityResultContract<Intent, FirebaseAuthUIAuthenticationResult>() {

    override fun createIntent(context: Context, input: Intent): Intent = input

    override fun parseResult(resultCode: Int, intent: Intent?) =
        FirebaseAuthUIAuthenticationResult(resultCode)
}
