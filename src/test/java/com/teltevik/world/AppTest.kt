package com.teltevik.world

import android.app.Activity
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.google.firebase.auth.FirebaseAuth
import com.teltevik.world.dataprovider.DataProvider
import com.teltevik.world.dataprovider.database.TelteVikDatabase
import com.teltevik.world.user.UserModel
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Base of the app's tests: the backend stand-in runs on 127.0.0.1 and the app's base URL points
 * at it; the app's process-wide singletons are dropped after each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    protected val app: TelteVikApplication
        get() = ApplicationProvider.getApplicationContext()

    protected val backend: BackendServer
        get() = server

    @Before
    fun startBackend() {
        server
    }

    @After
    fun resetSingletons() {
        server.acceptPurchases = false
        FirebaseAuth.getInstance().signOut()
        // A screen left open stays subscribed to the default bus and would take later tests' events.
        EventBus::class.java.getDeclaredField("defaultInstance").apply {
            isAccessible = true
            set(null, null)
        }
        TelteVikDatabase::class.java.getDeclaredField("databaseInstance").apply {
            isAccessible = true
            (get(null) as TelteVikDatabase?)?.close()
            set(null, null)
        }
        DataProvider::class.java.getDeclaredField("sInstance").apply {
            isAccessible = true
            set(null, null)
        }
    }

    /** Runs the main looper until the condition holds, giving background work time to post. */
    protected fun idleUntil(timeoutMillis: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
            Thread.sleep(20)
        }
    }

    /** Registers a user on the backend as the app does, and stores it as the signed-in user. */
    protected fun registeredUser(guid: String = "guid" + System.nanoTime(), uid: String = "uid$guid"): UserModel {
        post("register.php", "guid" to guid, "token" to "stub-id-token.$uid", "language" to "en", "deviceinfo" to "{}")
        val user = UserModel(null, guid, uid)
        PreferenceUtility.saveUser(app, user)
        return user
    }

    protected fun post(path: String, vararg fields: Pair<String, String>): String {
        val connection = URL(server.baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.write(fields.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }.toByteArray())
        return connection.inputStream.bufferedReader().readText().also { connection.disconnect() }
    }

    /** Starts the activity that the given one asked for, as the system would. */
    protected fun followStart(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity ?: error("${from.javaClass.simpleName} started nothing")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    companion object {
        private val server: BackendServer by lazy {
            BackendServer().start().also { System.setProperty("teltevik.api.url", it.baseUrl) }
        }
    }
}
