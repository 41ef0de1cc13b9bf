// Stand-in for the Remote Config Kotlin extensions (com.google.firebase:firebase-config-ktx): see
// FirebaseRemoteConfig; the real library needs a Firebase project and Google's hosts. Extends the
// real com.google.firebase.ktx.Firebase from firebase-common.
package com.google.firebase.remoteconfig.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig.getInstance()

fun remoteConfigSettings(init: FirebaseRemoteConfigSettings.Builder.() -> Unit): FirebaseRemoteConfigSettings =
    FirebaseRemoteConfigSettings.Builder().apply(init).build()
