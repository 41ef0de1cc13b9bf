/*
 * Application entry point that runs one-time setup for Firebase, country data, the local data
 * provider and Stetho. It also observes the process lifecycle to track whether the app is in the
 * background. The Firebase auth instance is created here, and the installation id arrives
 * asynchronously, so either can be read from anywhere through the application object.
 */
package com.teltevik.world

import android.app.Application

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.blongho.country_data.World
import com.facebook.stetho.Stetho
import com.teltevik.world.dataprovider.DataProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.installations.FirebaseInstallations

class TelteVikApplication : Application(), LifecycleObserver {

    private lateinit var fbAuth: FirebaseAuth
    private lateinit var fbId: String
    /**
     * Starts false and is flipped only by the process lifecycle callbacks below.
     */
    private var isBackgrounded = false

    override fun onCreate() {
        super.onCreate()
        // The process lifecycle owner sends ON_START when the first activity starts and ON_STOP
        // shortly after the last one stops. Those events drive the background flag.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        initFB()
        initCountries()
        initDatabase()
        initDevTools()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        isBackgrounded = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        isBackgrounded = false
    }

    fun isAppBackgrounded(): Boolean {
        return isBackgrounded
    }

    /**
     * Reading this before onCreate has run initFB throws, because the lateinit field is still
     * unset.
     */
    val fBAuth: FirebaseAuth
        get() = fbAuth

    // Null until the installation id has been delivered
    fun getFBId(): String? {
        return if (::fbId.isInitialized) fbId else null
    }

    private fun initCountries() {
        World.init(applicationContext)
    }

    private fun initFB() {
        FirebaseApp.initializeApp(this)
        fbAuth = FirebaseAuth.getInstance()
        // The id is delivered later on a success callback. If the request fails, fbId stays
        // uninitialised and getFBId keeps returning null.
        FirebaseInstallations.getInstance().id.addOnSuccessListener { s -> fbId = s }
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
    }

    private fun initDevTools() {
        Stetho.initializeWithDefaults(this)
    }

    private fun initDatabase() {
        DataProvider.init(this)
    }
}
