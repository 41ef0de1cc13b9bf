// Stand-in for FirebaseUI Auth's sign-in result (com.firebaseui:firebase-ui-auth, not served here; it
// needs firebase-auth and a Firebase project). Carries only the result code.
package com.firebase.ui.auth.data.model

class FirebaseAuthUIAuthenticationResult(val resultCode: Int)
