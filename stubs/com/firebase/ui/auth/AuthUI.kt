// Stand-in for FirebaseUI Auth (com.firebaseui:firebase-ui-auth): it needs firebase-auth, which no
// registry here serves, and a Firebase project. The builder returns a plain Intent carrying its
// settings as extras; no sign-in screen comes with it.
package com.firebase.ui.auth

import android.content.Intent

class AuthUI private constructor() {

    fun createSignInIntentBuilder() = SignInIntentBuilder()

    class SignInIntentBuilder {
        private val intent = Intent()

        fun setIsSmartLockEnabled(enabled: Boolean) = apply { intent.putExtra("smartLock", enabled) }

        fun setTheme(theme: Int) = apply { intent.putExtra("theme", theme) }

        fun setLogo(logo: Int) = apply { intent.putExtra("logo", logo) }

        fun setTosAndPrivacyPolicyUrls(tosUrl: String, privacyPolicyUrl: String) = apply {
            intent.putExtra("tosUrl", tosUrl)
            intent.putExtra("privacyPolicyUrl", privacyPolicyUrl)
        }

        fun setAvailableProviders(providers: List<IdpConfig>) = apply {
            intent.putStringArrayListExtra("providers", ArrayList(providers.map { it.providerId }))
        }

        fun build() = Intent(intent)
    }

    class IdpConfig private constructor(val providerId: String) {

        class PhoneBuilder {
            fun build() = IdpConfig("phone")
        }
    }

    companion object {
        private val instance = AuthUI()

        fun getInstance(): AuthUI = instance
    }
}
