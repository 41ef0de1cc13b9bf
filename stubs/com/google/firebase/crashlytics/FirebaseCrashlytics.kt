// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics): the real library sends
// reports to Google's hosts under a Firebase project, which no run here has. It keeps its flag only.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {

    private var collectionEnabled = false

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        fun getInstance(): FirebaseCrashlytics = instance
    }
}
